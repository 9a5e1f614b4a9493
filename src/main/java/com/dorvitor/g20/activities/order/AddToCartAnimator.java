/*
 * Callback for playing the add-to-cart animation on a given image view.
 */
package com.dorvitor.g20.activities.order;

import android.widget.ImageView;

public interface AddToCartAnimator {
    public abstract void animateAddToCart(ImageView v);
}

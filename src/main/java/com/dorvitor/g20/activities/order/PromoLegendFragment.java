package com.dorvitor.g20.activities.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvitor.android.tools.DrawableManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.tools.Helpers;

/**
 * Legend of the promotion badges: the badge of a promotion gained later (on
 * the loyalty card or as a coupon) and the badge of an immediate discount.
 */
public class PromoLegendFragment extends NodeFragment {

	public PromoLegendFragment(BaseFragmentActivity ctx) {
		super(ctx);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.promo_legend_fragment, container, false);
		// Same badges as MenuNode.getDiscountImage: "standard" for discount type 0, else "immediate"
		DrawableManager.getInstance(mCtx).fetchBitmapOnThread(Helpers.getDiscountBaseURL() + "standard.png",
				(ImageView) layout.findViewById(R.id.legend_standard_img));
		DrawableManager.getInstance(mCtx).fetchBitmapOnThread(Helpers.getDiscountBaseURL() + "immediate.png",
				(ImageView) layout.findViewById(R.id.legend_immediate_img));
		return layout;
	}
}

/*
 * Binds a flat list of MenuNode items to list rows, drawing products and categories with two
 * different cell layouts. getItemViewType sorts each item into a product code that depends on its
 * place in the list, or into a single category code. getView inflates the matching layout once for
 * each new row and caches its views in a ViewHolder stored as the row tag. fillData then fills the
 * row from the node on every bind. Product rows read and change cart quantities through
 * SessionManager.curOrder, and both row kinds take their text color from the category of
 * SessionManager.currentId. The hosting Activity must be an OrderingActivity, because binding and
 * delete taps cast it to one.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.ImageButtonOnTouchTinter;
import com.dorvitor.g20.R;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.SessionManager;

public class ProductListAdapter extends ArrayAdapter<MenuNode> {

    /**
     * Codes 0 to 4 are product rows, which getView tells apart with the test type <=
     * TYPE_PRODUCT_ALONE; codes 5 and up are category rows. The product codes also pick the
     * background selector for first, last, middle or single rows.
     */
    private static final int TYPE_PRODUCT = 0;
    private static final int TYPE_PRODUCT_ZERO = 1;
    private static final int TYPE_PRODUCT_LAST = 2;
    private static final int TYPE_PRODUCT_INSIDE = 3;
    private static final int TYPE_PRODUCT_ALONE = 4;
    private static final int TYPE_CATEGORY = 5;
    private static final int TYPE_CATEGORY_ZERO = 6;
    private static final int TYPE_CATEGORY_INSIDE = 7;
    private static final int TYPE_CATEGORY_LAST = 8;
    private static final int TYPE_CATEGORY_ALONE = 9;
    /**
     * Used for inflation and as the OrderingActivity that add, delete and badge updates are sent
     * to.
     */
    private Activity mCtx;
    /**
     * When true, a product row whose node carries a category name shows that name in the separator
     * view; otherwise the separator is hidden.
     */
    private boolean mSearchMode;
    /**
     * Set through setOnPromoClicked; while null, promo icon taps do nothing.
     */
    private View.OnClickListener promoAction;

    /**
     * ArrayAdapter never inflates the resource id 0, because getView is overridden and picks its
     * own layouts. This constructor behaves like passing false for isSearch.
     */
    public ProductListAdapter(Activity ctx) {
        super(ctx, 0);
        this.mCtx = ctx;
        mSearchMode = false;
    }

    /**
     * isSearch turns on the category separator in product rows.
     */
    public ProductListAdapter(Activity ctx, boolean isSearch) {
        super(ctx, 0);
        this.mCtx = ctx;
        mSearchMode = isSearch;
    }

    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Node type 3 gets a product code chosen by position, node type 4 gets TYPE_CATEGORY, and any
     * other node type gets -1. With five items, position 0 gives TYPE_PRODUCT_ZERO, position 4
     * gives TYPE_PRODUCT_LAST and positions 1 to 3 give TYPE_PRODUCT_INSIDE. A single item gives
     * TYPE_PRODUCT_ALONE.
     */
    public int getItemViewType(int position) {
        // Stays -1 for a node that is neither a product nor a category; getView then treats it as
        // a product row, since -1 <= TYPE_PRODUCT_ALONE.
        int res = -1;
        MenuNode n = getItem(position);
        if (n.getType() == MenuNode.NODE_TYPE_PRODUCT) {
            if (getCount() > 1) {
                if (position == 0) {
                    res = TYPE_PRODUCT_ZERO;
                } else if (position == getCount() - 1) {
                    res = TYPE_PRODUCT_LAST;
                } else {
                    res = TYPE_PRODUCT_INSIDE;
                }
            } else {
                res = TYPE_PRODUCT_ALONE;
            }
        } else if (n.getType() == MenuNode.NODE_TYPE_CATEGORY) {
            res = TYPE_CATEGORY;
        }
        return res;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Layout and background are chosen only here, when a row is first created. A recycled row
        // keeps the holder and background it got then, and fillData only refreshes its contents.
        if (convertView == null) {
            int type = getItemViewType(position);
            holder = new ViewHolder();
            if (type <= TYPE_PRODUCT_ALONE) {
                convertView = LayoutInflater.from(mCtx)
                        .inflate(R.layout.node_product_cell, parent, false);
                assert convertView != null;
                holder.productImg = (CrossFadeImageView) convertView.findViewById(R.id.product_img);
                holder.productAddBtn = (ImageButton) convertView.findViewById(R.id.product_add);
                holder.productCount = (FontTextView) convertView.findViewById(R.id.product_qty);
                holder.productDelBtn = (ImageButton) convertView.findViewById(R.id.product_del);
                holder.productName = (FontTextView) convertView.findViewById(R.id.product_name);
                holder.productBrand = (FontTextView) convertView.findViewById(R.id.product_brand);
                // Product names are capped at two lines.
                holder.productName.setMaxLines(2);
                holder.productPrice = (FontTextView) convertView.findViewById(R.id.product_price);
                holder.separator = (FontTextView) convertView.findViewById(R.id.separator);
                holder.promoIcon = (ImageView) convertView.findViewById(R.id.promo_icon);
                holder.promoValue = (TextView) convertView.findViewById(R.id.promo_value);
                // Each positional product code maps to its own selector, which is kept in
                // holder.drawable; a type outside these four cases leaves drawable null.
                switch (type) {
                    case ProductListAdapter.TYPE_PRODUCT_ZERO:
                        holder.drawable = mCtx.getResources()
                                .getDrawable(R.drawable.cell_storelist_first_selector);
                        break;
                    case ProductListAdapter.TYPE_PRODUCT_LAST:
                        holder.drawable = mCtx.getResources()
                                .getDrawable(R.drawable.cell_storelist_last_selector);
                        break;
                    case ProductListAdapter.TYPE_PRODUCT_INSIDE:
                        holder.drawable = mCtx.getResources()
                                .getDrawable(R.drawable.cell_storelist_selector);
                        break;
                    case ProductListAdapter.TYPE_PRODUCT_ALONE:
                        holder.drawable = mCtx.getResources()
                                .getDrawable(R.drawable.cell_storelist_alone_selector);
                        break;
                }
                convertView.setBackgroundDrawable(holder.drawable);
            } else if (type > TYPE_PRODUCT_ALONE) {
                convertView = LayoutInflater.from(mCtx)
                        .inflate(R.layout.node_subcategory_cell, parent, false);
                assert convertView != null;
                // A category row sets only these two holder fields, reusing productName and
                // productCount for the label and the item total.
                holder.productName = (FontTextView) convertView.findViewById(R.id.subcategory_lbl);
                holder.productCount = (FontTextView) convertView.findViewById(R.id.subcategory_qty);
                if (getCount() > 1) {
                    if (position == 0) {
                        convertView
                                .setBackgroundDrawable(
                                        mCtx.getResources()
                                                .getDrawable(R.drawable.cell_storelist_first_selector));
                    } else if (position == getCount() - 1) {
                        convertView
                                .setBackgroundDrawable(
                                mCtx.getResources()
                                        .getDrawable(R.drawable.cell_storelist_last_selector));
                    } else {
                        convertView
                                .setBackgroundDrawable(
                                mCtx.getResources()
                                        .getDrawable(R.drawable.cell_storelist_selector));
                    }
                } else {
                    convertView
                            .setBackgroundDrawable(
                                    mCtx.getResources().getDrawable(R.drawable.cell_storelist_alone_selector));
                }
            }

            assert convertView != null;
            // Storing the holder in the tag is what lets the else branch skip findViewById for
            // recycled rows.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled rows, so all per-item content and listeners are set
        // there.
        fillData(position, holder);

        return convertView;
    }

    private void fillData(int position, ViewHolder holder) {
        // Copies the current cart quantity into the node before it is shown, so the count text
        // matches the cart.
        MenuNode node = getItem(position);
        SessionManager.curOrder.getCart().updateCatalogProductQty(node);

        // Reads the color of the session's current category and prepends "#" so that
        // Color.parseColor accepts it.
        String color =
                "#" + SessionManager.categories.getCategories().get(String.valueOf(
                        SessionManager.currentId)).getRgbcolor();
        int type = getItemViewType(position);
        if (type <= TYPE_PRODUCT_ALONE) {
            holder.productName.setText(node.getName() + " - " + node.getPackaging());
            if (mSearchMode && node.mCategoryName != null) {
                holder.separator.setVisibility(View.VISIBLE);
                holder.separator.setText(node.mCategoryName);
            } else {
                holder.separator.setVisibility(View.GONE);
            }
            OrderingActivity act = (OrderingActivity) mCtx;
            holder.productBrand.setText(node.getBrand());
            holder.productBrand.setTextColor(Color.parseColor(color));

            // New listeners are attached on every bind, so a recycled row always acts on its
            // current node and position rather than the ones it was created for.
            holder.productAddBtn
                    .setOnClickListener(new OrderingActivity.OnAddToCartListener(act, node, holder.productImg) {
                        @Override
                        public void onClick(View v) {
                            // The base listener runs first; the count text is then reread from
                            // node.getQty().
                            super.onClick(v);
                            holder.productCount.setText(String.valueOf(node.getQty()));
                        }
                    });

            holder.productDelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured here, and the item is looked up again by that
                    // position when the tap happens.
                    onDelProductClicked(position, holder);
                }
            });

            holder.productCount.setText(String.valueOf(node.getQty()));
            // A zero price shows as empty text instead of a formatted price.
            holder.productPrice.setText(node.getPrice() == 0 ? "" : node.getUnitPriceStr());
            MenuNode.getNodeImage(mCtx, node, 0, holder.productImg, R.drawable.no_product);
            // Only an isPromo() value of 1 shows the icon; any other value hides it.
            holder.promoIcon.setVisibility(node.isPromo() == 1 ? View.VISIBLE : View.GONE);
            if (node.isPromo() == 1) {
                MenuNode.getDiscountImage(mCtx, node, holder.promoIcon, holder.promoValue);

                // The touch tinter and the click handler are attached only for promo rows, and
                // taps are forwarded to promoAction.
                holder.promoIcon.setOnTouchListener(new ImageButtonOnTouchTinter());
                holder.promoIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPromoIconClicked(v);
                    }
                });
            }

        } else if (type == TYPE_CATEGORY) {
            holder.productName.setText(node.getName());
            // The total counts grandchildren, not direct children: a category with two children
            // holding 3 and 4 items shows "(7)".
            int qty = 0;
            final int nbChildren = node.getNbChildren();
            for (int i = 0; i < nbChildren; i++) {
                qty += node.getChildren().get(i).getNbChildren();
            }
            holder.productCount.setText("(" + qty + ")");

            holder.productName.setTextColor(Color.parseColor(color));
            holder.productCount.setTextColor(Color.parseColor(color));
        }
    }

    /**
     * Calls removeFromCart only when the quantity is above zero, so at zero the tap does nothing.
     * Otherwise it updates the activity badge and rereads the count from the node.
     */
    protected void onDelProductClicked(int position, ViewHolder holder) {
        MenuNode prod = getItem(position);
        if (prod.getQty() > 0) {
            SessionManager.curOrder.getCart().removeFromCart(prod);
            ((OrderingActivity) mCtx).updateBadge();
            holder.productCount.setText(String.valueOf(prod.getQty()));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Does nothing when no listener has been registered.
     */
    private void onPromoIconClicked(View v) {
        if (promoAction != null) {
            promoAction.onClick(v);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns promo taps off.
     */
    public void setOnPromoClicked(View.OnClickListener l) {
        promoAction = l;
    }

    /**
     * Caches the views of one row. Category rows fill only productName and productCount, so the
     * other fields stay null in those rows.
     */
    private class ViewHolder {
        CrossFadeImageView productImg;
        ImageButton productAddBtn;
        ImageButton productDelBtn;
        FontTextView productName;
        FontTextView productBrand;
        FontTextView productCount;
        FontTextView totalWeight;
        FontTextView separator;
        FontTextView productPrice;
        Drawable drawable;
        ImageView promoIcon;
        TextView promoValue;
    }
}

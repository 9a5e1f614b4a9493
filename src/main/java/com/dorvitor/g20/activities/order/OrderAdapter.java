/*
 * Lists the products of an Order as list cells, taking the count and each product from the order's
 * cart. getView reuses cells through a ViewHolder kept in the view tag and picks a background from
 * the row's position. fillCell then fills in the product text and wires the add and remove
 * buttons. Those buttons change the cart of SessionManager.curOrder, while refreshed cells read
 * mOrder, so a click changes the list only when mOrder is that same order. A shared
 * mClickIsRunning flag blocks clicks while a cart change runs, and notifyDataSetChanged also asks
 * an OrderingActivity host to refresh its price and badge.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.tools.BaseArrayAdapter;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

/**
 * Displays the products of an order, either as an editable cart
 * or as a pending/historical order
 */
public class OrderAdapter extends BaseArrayAdapter<MenuNode> {

    /**
     * Only fillCell reads the mode. Cart mode shows the add and remove controls and the promo
     * text. Pending and history modes show a read-only quantity, and only pending shows the price.
     */
    public static final int MODE_CART =0, MODE_PENDING =1, MODE_HISTORY=2;

    private Order mOrder;
    private int mMode; // display mode: MODE_CART, MODE_PENDING or MODE_HISTORY
    /**
     * Set to true while addToCart or removeFromCart runs and reset right after. Both click
     * listeners ignore clicks while it is true.
     */
    private boolean mClickIsRunning=false;
    /**
     * mode takes one of the MODE_ constants. order must be non-null, since
     * getCount reads its cart.
     */
    public OrderAdapter(Activity ctx, int mode,Order order){
        super(ctx);
        mOrder = order;
        mMode = mode;
    }

    @Override
    public int getCount() {
        // The row count follows mOrder's cart, so a cart change followed by notifyDataSetChanged
        // resizes the list.
        return mOrder.getCart().size();
    }

    @Override
    public MenuNode getItem(int position) {
        return mOrder.getProductAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new cell: it is inflated and its subviews are cached once in
        // a ViewHolder stored as the tag. A recycled cell keeps whatever the previous row set, so
        // fillCell must reset every property it changes in some branch.
        if(convertView==null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.cart_product_cell, parent, false);
            holder = new ViewHolder();
            holder.qty = (TextView) convertView.findViewById(R.id.product_qty);
            holder.name = (TextView) convertView.findViewById(R.id.product_name);
            holder.brand = (TextView) convertView.findViewById(R.id.product_brand);
            holder.price = (TextView) convertView.findViewById(R.id.product_price);
            holder.add = (ImageButton) convertView.findViewById(R.id.product_add);
            holder.del = (ImageButton) convertView.findViewById(R.id.product_del);
            holder.controls = (LinearLayout) convertView.findViewById(R.id.controls_cont);
            holder.separator = (FontTextView) convertView.findViewById(R.id.separator);
            holder.qty_alone = (FontTextView) convertView.findViewById(R.id.product_qty_alone);
            holder.cell_content = (RelativeLayout) convertView.findViewById(R.id.cell_content);
            holder.promo_price = (FontTextView) convertView.findViewById(R.id.product_promo_price);
            holder.totalWeight = (FontTextView) convertView.findViewById(R.id.total_weight_lbl);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        // With 3 products, row 0 gets the first drawable, row 1 the middle one and row 2 the last
        // one. With 2 products the rows get first and last. A single product gets the alone
        // drawable.
        if(getCount()>1) {
            if (position == 0) {
                // first product
                holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_first));
            } else if (position == getCount() - 1) {
                // last product
                holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_last));
            } else {
                // classic product
                holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist));
            }
        }
        else{
            holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_alone));
        }

        fillCell(holder, position);
        return convertView;
    }

    /**
     * Fill content in the cell
     * @param holder
     * @param position
     */
    private void fillCell(ViewHolder holder, int position) {
        // Kept final because the click listeners capture this node and act on the same object when
        // clicked later.
        final MenuNode node = mOrder.getProductAt(position);

        // To avoid the display of 0 when a product is consulted from the product list
        String qty = String.valueOf(node.getQty() == 0 ? 1 : node.getQty());

        // Reset to green on every bind, because the promo branches switch it to black and a
        // recycled cell would keep that colour.
        holder.brand.setTextColor(mCtx.getResources().getColor(R.color.lbl_green));
        if(mMode == MODE_CART){
            holder.controls.setVisibility(View.VISIBLE);
            holder.qty_alone.setVisibility(View.GONE);
            holder.qty.setText(qty);
            holder.price.setVisibility(View.VISIBLE);
            holder.name.setText(node.getName());

            holder.price.setText(node.getPriceStr());
            // Hidden by default. Only the immediate-discount branch shows it again.
            holder.promo_price.setVisibility(View.GONE);
            // if is promo and the user promo is valid: add promo elements
            if(node.isPromo()==1 && SessionManager.isUserPromoValid()){
                // Counts the complete promo steps: a quantity of 7 with a step of 3 gives 2. The
                // next line caps the count, so 40 with a step of 3 gives 13, which becomes 10. The
                // step must be non-zero, because integer division by 0 throws ArithmeticException.
                int wonPromoNb = node.getQty()/node.getNb_pas();
                // limit to 10
                wonPromoNb = (wonPromoNb>10) ? 10 : wonPromoNb;
                // With zero complete steps the brand is shown instead of any promo text.
                if(wonPromoNb > 0) {
                    // Discount type 0 is shown with a plus sign and a coupon or card label. Any
                    // other type is an immediate discount: it is shown with a minus sign and also
                    // repeated in promo_price.
                    if(node.getDiscountType() == 0) {
                        // Picks the coupon label when a user is logged in and the store of
                        // SessionManager.curOrder differs from the user's loyalty store.
                        // Otherwise, including when no user is logged in, it picks the card label.
                        // It reads curOrder, not mOrder, so curOrder must be non-null whenever
                        // curUser is.
                        if((SessionManager.curUser != null && SessionManager.curOrder.getIdstore() != SessionManager.curUser.loyalty_store_id)){
                            // not the loyalty store: promo via coupon
                            holder.brand.setTextColor(mCtx.getResources().getColor(R.color.lbl_black));
                            // The amount is in cents: a discount of 150 over 2 steps gives 300 /
                            // 100, shown as "+3.00 €". String.format uses the default locale, so
                            // the decimal separator may be a comma.
                            holder.brand.setText("+"+String.format("%.2f €",node.getDiscountPrice() * wonPromoNb / 100f) + " " + mCtx.getResources().getString(R.string.cart_single_product_promo_coupon));

                        }
                        else{
                            // PROMO VIA CARTE
                            holder.brand.setTextColor(mCtx.getResources().getColor(R.color.lbl_black));
                            holder.brand.setText("+"+String.format("%.2f €",node.getDiscountPrice() * wonPromoNb / 100f) + " " + mCtx.getResources().getString(R.string.cart_single_product_promo_card));
                        }

                    }
                    else {
                        // PROMO DIRECTE
                        holder.brand.setTextColor(mCtx.getResources().getColor(R.color.lbl_black));
                        // The same cents-to-euros step with a minus sign: 50 over 3 steps gives
                        // "-1.50 €". The identical amount is repeated in promo_price.
                        holder.brand.setText("-"+String.format("%.2f €",node.getDiscountPrice()*wonPromoNb / 100f)+" "+mCtx.getResources().getString(R.string.cart_single_product_promo_immediate));
                        holder.promo_price.setText("-"+String.format("%.2f €",node.getDiscountPrice()*wonPromoNb / 100f));
                        holder.promo_price.setVisibility(View.VISIBLE);

                    }
                }
                else {
                    holder.brand.setText(node.getBrand());
                }
            }
            else{
                holder.brand.setText(node.getBrand());
            }

        }
        else{
            // Read-only modes: the quantity is shown as plain text and the controls are hidden,
            // but the controls still take up their space.
            holder.promo_price.setVisibility(View.GONE);
            // normal display
            holder.price.setText(node.getPriceStr());

            holder.controls.setVisibility(View.INVISIBLE);
            holder.qty_alone.setVisibility(View.VISIBLE);
            holder.qty_alone.setText(qty);
            holder.brand.setText(node.getBrand());
            // The "order details" heading appears only above the first row. Other rows hide it
            // again in case the cell was recycled from row 0.
            if(position == 0){
                holder.separator.setVisibility(View.VISIBLE);
                holder.separator.setText(R.string.order_details);
            }
            else{
                holder.separator.setVisibility(View.GONE);
            }
            if(mMode == MODE_PENDING){
                holder.price.setVisibility(View.VISIBLE);
            }
            else{
                holder.price.setVisibility(View.GONE);
            }
            holder.name.setText(node.getName());
        }
        // Set after both branches so every mode gets the price text; the visibility set above
        // decides whether it shows.
        holder.price.setText(node.getPriceStr());
        // Total weight is the per-unit weight times the quantity: 250 per unit with 3 units shows
        // "750g". It uses the raw getQty(), not the 0→1 display value, so a quantity of 0 shows
        // "0g". The text is cleared otherwise so a recycled cell keeps no stale weight.
        if (node.variableWeight > 0)
            holder.totalWeight.setText(String.format("%dg", node.variableWeight * node.getQty()));
        else
            holder.totalWeight.setText("");
        // A new listener is set on each bind, replacing the one from the row this cell showed
        // before. The add happens only when checkFidelity runs the given Runnable. The list
        // refreshes only if addToCart returns true, and the host is asked to animate the button
        // only if it implements AddToCartAnimator.
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(!mClickIsRunning) {
                    SessionManager.curOrder.getCart().checkFidelity(mCtx, node, new Runnable() {
                        @Override
                        public void run() {
                            // do not double click
                            mClickIsRunning = true;
                            if (SessionManager.curOrder.getCart().addToCart(node, mCtx)) {
                                notifyDataSetChanged();
                                // animation d'ajout au panier (si le panier est "réellement" modifié)
                                if (mCtx instanceof AddToCartAnimator) {
                                    ((AddToCartAnimator) mCtx).animateAddToCart((ImageButton) v);
                                }
                            }
                            // do not double click
                            mClickIsRunning = false;
                        }
                    });
                }
            }
        });
        // At a quantity of exactly 1, a yes/no dialog asks first: yes removes the product and no
        // does nothing. Any other quantity removes it at once.
        holder.del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mClickIsRunning) {
                    if(node.getQty()==1){
                        // affichage du dialog
                        Popup.popYesNoDialog(mCtx, mCtx.getResources().getString(R.string.remove_last_product_popup_title), mCtx.getResources().getString(R.string.remove_last_product_popup_message), mCtx.getResources().getString(R.string.remove_last_product_popup_yes), mCtx.getResources().getString(R.string.remove_last_product_popup_no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // yes button pressed
                                removeItemFromCart(node);
                            }
                        },new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // no button pressed: do nothing
                            }
                        }).show();
                    }
                    else{
                        removeItemFromCart(node);
                    }

                }

            }
        });
    }

    /**
     * Public so the dialog's yes listener can call it. It removes from the cart of
     * SessionManager.curOrder, not mOrder, then refreshes the list and the host's totals while the
     * click flag is held.
     */
    public void removeItemFromCart(MenuNode node){
        // do not double click
        mClickIsRunning = true;
        SessionManager.curOrder.getCart().removeFromCart(node);
        notifyDataSetChanged();
        // do not double click
        mClickIsRunning = false;
    }

    /**
     * Holds the views of a cell
     */
    private class ViewHolder{
        /**
         * Filled once per inflated cell, so findViewById runs only once per cell rather than on
         * every bind.
         */
        public TextView qty,  name, brand, price, totalWeight;
        public FontTextView qty_alone, separator, promo_price;
        public RelativeLayout cell_content;
        public ImageButton add, del;
        public LinearLayout controls;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any refresh of this adapter also updates the total price and the cart badge when the
        // host is an OrderingActivity. Other hosts get only the plain list refresh.
        if(mCtx instanceof OrderingActivity){
            ((OrderingActivity)mCtx).updatePrice();
            ((OrderingActivity)mCtx).updateBadge();
        }
    }
}

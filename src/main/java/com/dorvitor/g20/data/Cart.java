/*
 * Keeps the user's shopping cart: a list of MenuNode entries plus running totals (price, product
 * count, alcohol count, promo count, and deferred and immediate promo amounts). addToCart,
 * removeFromCart and processMissingProds update these totals incrementally instead of recounting
 * them. recomputeDiscount and updateTotalPriceAndAlcool rebuild some of the totals from the list,
 * and updateCartWith copies fresh product data in and then rebuilds the promo sums. Jackson fills
 * the public fields, and initWith then adds the entries' quantities to the count and can turn line
 * totals into unit prices. checkFidelity can put a loyalty-card dialog in front of a promo
 * addition before it runs the caller's add action.
 */
package com.dorvitor.g20.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvitor.android.tools.Popup;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.account.AccountActivity;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

/**
 * shopping cart of the user
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cart {
        /**
         * Running cart price that addToCart raises and removeFromCart lowers by one unit price at
         * a time; updateTotalPriceAndAlcool rebuilds it from the list.
         */
        public int total;
        public int inttotal;
        /**
         * Kept equal to nbAlcool > 0 by every method that changes nbAlcool.
         */
        public boolean hasAlcool;
        /**
         * Ceiling on total checked in addToCart; for example, with total 24000, a product priced
         * 1500 gives 25500 and is refused.
         */
        public static final int MAX_AMOUNT = 25000;
        public static final int MIN_AMOUNT = 2500;
        /**
         * Cached article count, where -1 would mean a recount is needed; it is transient so Java
         * serialization skips it.
         */
        private transient int nbProducts = -1;
        private transient int nbAlcool = 0;
        public boolean isPromoPresent=false;
        /**
         * Number of promo thresholds currently reached across the cart; isPromoPresent follows it.
         */
        private transient int nbPromo = 0;
        public boolean totalLimit;
        public int qtyLimit;
        /**
         * Promo amounts in hundredths, as the display getters divide them by 100; discount type 0
         * feeds diferePromoPrice and every other type feeds immediatePromoPrice.
         */
        @JsonProperty
        public int immediatePromoPrice=0;
        public int diferePromoPrice=0;
        public ArrayList<MenuNode> products;


        /**
         * Sets the count to 0 over the -1 initializer, so getNbProducts returns this cached value
         * instead of summing.
         */
        public Cart () {
                nbProducts = 0;
                products = new ArrayList<MenuNode>();
        }

        @JsonIgnore
        public int getPrice() {
                return total;
        }
        @JsonIgnore
        public void setPrice(int price) {
                this.total = price;
        }

        /**
         * compute and get #articles in the cart
         * @return
         */
        @JsonIgnore
        public int getNbProducts() {
                // Only the -1 value triggers a sum of every entry's quantity; any other value is
                // returned as cached.
                if(nbProducts == -1) {
                        nbProducts = 0;
                        for(MenuNode mn : products) {
                                nbProducts += mn.getQty();
                        }
                }
                return nbProducts;
        }

        /**
         * how many entries are in the cart
         * @return
         */
        public int size() {
                return products.size();
        }

        /**
         * get product #idx
         * @param idx
         * @return the product at this index
         */
        @JsonIgnore
        public MenuNode getProductAt(int idx) {
                return products.get(idx);
        }

        /**
         * clear the cart
         */
        public void clearCart() {
                // Resets every running total and empties the list, so the counters match the empty
                // cart; qtyLimit and totalLimit are left as they are.
                nbProducts = 0;
                nbAlcool = 0;
                hasAlcool = false;
                nbPromo = 0;
                isPromoPresent=false;
                total = 0;
                diferePromoPrice = 0;
                immediatePromoPrice = 0;
                products.clear();
        }

        /**
         * check if fidelity is ok when adding a promo product to the cart 
         * @param ctx
         * @param prod
         * @param runnable
         */
        public void checkFidelity(final Activity ctx, MenuNode prod, final Runnable runnable) {
                // The dialog appears only for a promo product whose porteur flag is 1, when no
                // user is logged in or the user's loyalty is not OK, and while the user still
                // wants promos; in every other case the add action runs at once.
                if(prod.isPromo() == 1 && prod.getPorteur() == 1 && (SessionManager.curUser == null  || SessionManager.curUser.isLoyaltyOK() == false) && SessionManager.wantPromo) {

                        Dialog alert = popYesNoDialog(ctx, 
                                        ctx.getResources().getString(R.string.promo_create_card_pop_up_title),
                                        ctx.getResources().getString(R.string.promo_create_card_pop_up_message),
                                        ctx.getResources().getString(R.string.promo_create_card_pop_up_validate),
                                        ctx.getResources().getString(R.string.promo_create_card_pop_up_cancel), 
                                        new  DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        // With no user the login screen opens, tagged with
                                                        // the PROMO caller id; otherwise the account screen
                                                        // opens; in both cases the add action is kept in
                                                        // SessionManager.promoAddRun instead of being run
                                                        // here.
                                                        if(SessionManager.curUser == null) {
                                                                Intent intent = new Intent(ctx, LoginActivity.class);
                                                                intent.putExtra(BaseFragmentActivity.CALLING_ACTIVITY, ActivitiesId.PROMO);
                                                                ctx.startActivity(intent);
                                                                ctx.overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
                                                                SessionManager.promoAddRun = runnable;
                                                        } else {
                                                                AccountActivity.callMe(ctx, true);
                                                                ctx.overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
                                                                SessionManager.promoAddRun = runnable;
                                                        }
                                                }
                                        }, 
                                        new  DialogInterface.OnClickListener() {           
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        // Declining turns wantPromo off, so later promo
                                                        // additions skip this dialog, and the product is
                                                        // still added.
                                                        SessionManager.wantPromo = false;
                                                        ctx.runOnUiThread(runnable);
                                                }
                                        });
                        alert.show();
                } else {
                        ctx.runOnUiThread(runnable);
                }
        }

        /**
         * add product to the cart
         * @param prod
         * @param ctx
         * @return
         */
        public boolean addToCart(MenuNode prod, Context ctx) {
                boolean res = false;
                // The price ceiling is tested first; the weight test only runs for products that
                // fit under it.
                if(total +prod.getPrice() <= MAX_AMOUNT) {
                        // Refuses the addition when one more unit would go past the product's
                        // maximum weight, for example a variable weight of 300 with quantity 3
                        // gives 1200 against a maximum of 1000.
                        if((prod.variableWeight * (prod.getQty()+1) > prod.maximumWeight) ) { 
                                    Popup.popError(ctx, ctx.getString(R.string.cart_max_weight_exceeded), null);
                        } else {
                                
                                boolean found = false;
                                // Every entry with the same id gets one more unit. When that entry
                                // is an equal but separate object, the passed product's own
                                // quantity is raised too, so the promo test below sees the new
                                // count.
                                for(MenuNode prodInCart: products) {
                                       if(prodInCart.getId() == prod.getId()) {
                                                found = true;
                                                if(prodInCart.isEquals(prod, true) && prodInCart != prod) {
                                                        prod.setQty(prod.getQty() + 1);
                                                }
                                                prodInCart.setQty(prodInCart.getQty() + 1);
                                        }
                                }


                                // A product not yet in the cart is added by reference with
                                // quantity 1, and an adult product raises the alcohol count.
                                if(!found) {
                                        prod.setQty(1);
                                        products.add(prod);
                                        if(prod.forAdult()) {
                                                nbAlcool++;
                                                hasAlcool = nbAlcool > 0;
                                        }
                                }
                                // Counts a promo threshold when the new quantity is an exact
                                // multiple of the step and at most ten steps deep; for example,
                                // with a step of 3, quantity 3 or 6 counts and 4 does not. A step
                                // of 0 throws ArithmeticException here.
                                if(prod.isPromo() == 1 && (prod.getQty()/prod.getNb_pas()<=10)&&(prod.getQty() % prod.getNb_pas() == 0)) {
                                        nbPromo++;
                                        if(isPromoPresent==false && nbPromo>0) isPromoPresent=true;
                                        if(prod.getDiscountType() == 0) {
                                        	              diferePromoPrice += prod.getDiscountPrice();
                                        } else {
                                                      immediatePromoPrice +=prod.getDiscountPrice();
                                        }
                                }
                                // getNbProducts runs first so a -1 cache is recounted before the
                                // increment.
                                nbProducts = getNbProducts() + 1;
                                total += prod.getPrice();
                                res = true;
                        }
                } else {
                        Popup.popError(ctx, ctx.getString(R.string.cart_max_amount_exceeded), null);
                }
                return res;
        }

        /**
         * Recompute the promo amount
         */
        public void recomputeDiscount() {
                // Clears the promo state and rebuilds it with the same threshold test addToCart
                // uses, applied to each entry's current quantity.
                nbPromo = 0;
                isPromoPresent = false;
                diferePromoPrice = 0;
                immediatePromoPrice = 0;
                for(MenuNode prod: products) {
                        if(prod.isPromo() == 1 && (prod.getQty()/prod.getNb_pas()<=10)&&(prod.getQty() % prod.getNb_pas() == 0)) {
                                nbPromo++;
                                if(isPromoPresent==false && nbPromo>0) isPromoPresent=true;
                                if(prod.getDiscountType() == 0) {
                                	diferePromoPrice += prod.getDiscountPrice();
                                        
                                } else {
                                        immediatePromoPrice +=prod.getDiscountPrice();
                                }
                        }
                }
        }

        /**
         * remove product to the cart 
         * @param prod
         */
        public void removeFromCart(MenuNode prod) {
                // The passed product loses one unit, and any equal entry that is a separate object
                // loses one as well.
                if(prod.getQty() > 0) {
                        prod.setQty(prod.getQty() - 1);
                }

                for(MenuNode prodInCart: products) {
                        if(prodInCart.getId() == prod.getId() && prodInCart.isEquals(prod, true) && prodInCart != prod) {
                                prodInCart.setQty(prodInCart.getQty() - 1);
                        }
                }
                // The entry with prod's id leaves the list when prod's quantity reaches 0.
                if(prod.getQty() == 0) {
                     
                        // Walks backwards so removing an index does not shift entries that are
                        // still unchecked; every entry with that id leaves.
                        for(int i = products.size() - 1; i >= 0; i--) {
                                if(products.get(i).getId() == prod.getId()) products.remove(i);
                        }
                        if(prod.forAdult()) {
                                nbAlcool--;
                                hasAlcool = nbAlcool > 0;
                        }
                }
                // Undoes a promo threshold when the new quantity sits just below a multiple of the
                // step; for example, with a step of 3, going from 3 to 2 gives 2 % 3 == 2, so the
                // threshold reached at 3 is removed. The check is limited to fewer than ten steps.
                if(prod.isPromo() == 1 && prod.getQty()/prod.getNb_pas()< 10 ) {
                        if(prod.getQty() % prod.getNb_pas() == prod.getNb_pas()-1) {                       
                                nbPromo--;
                                if(isPromoPresent && nbPromo <= 0) isPromoPresent=false;
                                if(prod.getDiscountType() == 0) {
                                	diferePromoPrice -= prod.getDiscountPrice();
                                        
                                } else {
                                        immediatePromoPrice -=prod.getDiscountPrice();
                                }
                        }
                }
                // The count and total drop by one unit on every call, including when the quantity
                // was already 0.
                nbProducts = getNbProducts() - 1;
                total -= prod.getPrice();
        }

        /**
         * add a whole cart to the cart
         * @param cart
         * @param ctx
         * @return
         */
        public boolean addWholeCart(Cart cart, Context ctx) {
                boolean res = true;
                // Each source entry is added once per unit, and zero-quantity entries once. A
                // failure among an entry's repeats only ends that entry's loop, while a failure on
                // a zero-quantity entry stops the whole merge. The source cart's node objects
                // themselves are added, not copies.
                for(MenuNode prod: cart.products) {
                        if(prod.getQty() != 0) {
                                // addToCart changes the quantity, so keep the initial one
                                int qty = prod.getQty();
                                for(int i = 0; i < qty; ++i) {
                                        if(!addToCart(prod, ctx)) {
                                                res = false;
                                                break;
                                        }
                                }
                        } else if(!addToCart(prod, ctx)) {
                                        res = false;
                                        break;
                        }
                }
                return res;
        }

        /**
         * Update a product with new information
         * @param prod
         */
        public void updateProductWith(MenuNode prod) {
                for(MenuNode p : products) {
                        // Copies the missing flag and discount price onto each equal entry; a
                        // price of 0 is treated as no new price and keeps the old one.
                        if(p.isEquals(prod, true)) {
                                p.setIsMissing(prod.getIsMissing());
                                if(prod.getPrice() != 0) {
                                        p.setPrice(prod.getPrice());
                                }
                                p.setDiscountPrice(prod.getDiscountPrice());
                        }
                }
        }
        
        /**
         * update a cart with new information
         * @param cart
         */
        public void updateCartWith(Cart cart) {
                
                
                for(MenuNode p : cart.products) {
                        updateProductWith(p);
                }
                // Discount prices may have changed, so the promo sums are rebuilt; total and the
                // product count are not touched.
                recomputeDiscount();
        }

        
        /**
         * Check if two carts are equal
         * @param cart
         * @return
         */
        public boolean isCartEquals(Cart cart) {
                boolean res = true;
                int count = products.size(); 
                if(count == cart.products.size()) {
                        // Both lists are sorted in place by nodeIdSorter, so this comparison also
                        // reorders the other cart; the entries are then compared pairwise and the
                        // loop stops at the first mismatch.
                        Collections.sort(products, MenuNode.nodeIdSorter);
                        Collections.sort(cart.products, MenuNode.nodeIdSorter);
                        for(int i = 0; res && i < count; ++i) {
                                if(res && products.get(i).isEquals(cart.products.get(i), false)) {
                                        res = true;
                                } else {
                                        res = false;
                                }
                        }
                } else {
                        res = false;
                }
                return res;
        }

        /**
         * Initialize the cart with the cart JSon information
         * @param priceIsTotal
         */
        public void initWith(boolean priceIsTotal) {
                // Adds onto the current count instead of replacing it. With priceIsTotal, a line
                // price becomes a unit price by integer division, for example 600 over quantity 3
                // gives 200, and quantity 0 throws ArithmeticException.
                for(MenuNode n : products) {
                        nbProducts += n.getQty();
                        if(priceIsTotal) {
                                n.setPrice(n.getPrice()/n.getQty());
                        }
                }
        }
        
        /**
         * get JSOn cart
         * @return
         */
        @JsonIgnore
        public JSONArray getJsonCart() {
                // One JSON element per entry, in the list's current order, which isCartEquals may
                // have changed.
                JSONArray res = new JSONArray();
                for(MenuNode p : products) {
                        res.put(p.getJson());
                }
                return res;
        }
        
        /**
         * Update the total Price of the cart after modification of an element
         */
        public void updateTotalPriceAndAlcool()
        {
            // Rebuilds only total, as the sum of price times quantity; for example 250 with
            // quantity 2 plus 100 with quantity 1 gives 600. The alcohol fields are left as they
            // are.
            this.total=0;
            for(int i=0; i<products.size(); i++)
            {
                this.total = this.total + (products.get(i).getPrice()*products.get(i).getQty());
            }
        }
        /**
         * Update the Quantity of a product in the catalog with quantities chosen by user
         */
        public void updateCatalogProductQty(MenuNode node)
        {
            if(this.products.size()==0)return;
            for(int i=0; i<this.products.size(); i++)
            {
                // Copies the cart quantity onto the catalog node; if several entries share the id,
                // the last one wins, and with no match the node keeps its quantity.
                if(this.getProductAt(i).getId()==node.getId())node.setQty(this.getProductAt(i).getQty());
                
            }
        }
		
		/**
		  * Get Diferre Promo Price for display
		  */
		public String getDifferePromoPrice() {
		        
		        // Shows hundredths as units with two decimals, for example 1250 becomes 12.50
		        // followed by the euro sign, with the decimal separator taken from the default
		        // locale.
		        return String.format("%.2f", ((float)diferePromoPrice/100))+" €";
		}
		
		 /**
         * Get Immediate Promo Price for display
         */
        @JsonIgnore
        public String getImmediatePromoPrice() {
                
                return String.format("%.2f", ((float)immediatePromoPrice/100))+" €";
        }
		
		 /**
         * Get Immediate Promo Price value
         */
		public int getImmediatePromoValue() {
			// Raw amount in hundredths, without the formatting done by getImmediatePromoPrice.
			return immediatePromoPrice;
		}
		
		/**
		 * get yesno Dialog
		 * @param ctx
		 * @param title
		 * @param msg
		 * @param posBtn
		 * @param negBtn
		 * @param onClick
		 * @param onCancel
		 * @return
		 */
		 public static Dialog popYesNoDialog(Context ctx, CharSequence title, CharSequence msg, CharSequence posBtn, CharSequence negBtn, DialogInterface.OnClickListener onClick, DialogInterface.OnClickListener onCancel) {
		        // The dialog is cancelable, so dismissing it with back calls neither listener; in
		        // checkFidelity that leaves the add action neither run nor stored.
		        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		        builder.setMessage(msg)
		        .setTitle(title)
		        .setCancelable(true)
		        .setPositiveButton(posBtn, onClick)
		        .setNegativeButton(negBtn, onCancel);
		        return builder.create();
		        
		 }
		
	/**
	 * Remove missing products from cart and update the data about prices
	 * @return
	 */
	public ArrayList<MenuNode> processMissingProds() {
		ArrayList<MenuNode> res = new ArrayList<MenuNode>();
               
		// Missing entries are collected first and removed in a second loop, because removing from
		// products while iterating over it would throw ConcurrentModificationException.
		for(MenuNode p : products) {
		        if(p.getIsMissing()){
		            res.add(p);
		        }
		}                
		for(MenuNode p : res) {
		        // Each removed entry takes its whole line out of the count and the total, for
		        // example quantity 2 at 300 lowers total by 600.
		        nbProducts -=p.getQty();
		        total -= (p.getQty() * p.getPrice());
		        products.remove(p);
		        if(p.forAdult()) {
		                nbAlcool--;
		                hasAlcool = nbAlcool > 0;
		        }
                }
                
                return res;
		
	}
}

/*
 * Runs the ordering screen for one store. It loads that store's menu catalog, or reuses one cached
 * in SessionManager, then builds a catalog fragment and a MenuTabListener that stacks fragments in
 * the content container. It switches among the catalog, cart, search and favorites fragments,
 * comparing references against mCurrentFrag to decide. Shared session state (current order,
 * catalog, current store id, a chosen past order) is read and written throughout, and a past order
 * is merged only after the catalog fragments exist. Adding a product runs a fidelity check, adds
 * it to the cart, then flies a copy of its image to the cart button before the badge refreshes.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.JacksonAnswer;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.stores.StoreManager;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.network.GetMenu;
import com.dorvitor.g20.network.GetMenuCbk;
import com.dorvitor.g20.network.GetOrder;
import com.dorvitor.g20.network.GetOrderCbk;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.CartToggleButton;
import com.dorvitor.g20.tools.MenuTabListener;
import com.dorvitor.g20.tools.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OrderingActivity extends BaseFragmentActivity implements AddToCartAnimator {

    /**
     * Intent extra keys: SHOW_CART opens the cart right after creation, and SHOW_FAVORITE pushes
     * the favorites fragment.
     */
    private static final String SHOW_CART = "show-cart";
    private static final String SHOW_FAVORITE = "favorite";

    public static void callMe(Context ctx, int storeId, boolean showCart) {
        callMe(ctx, storeId, showCart, false);
    }

    /**
     * The favorite extra is written only when true, and onCreate reads it with a default of false,
     * so leaving it out means the same as false.
     */
    public static void callMe(Context ctx, int storeId, boolean showCart, boolean showFavorite) {
        Intent intent = new Intent(ctx, OrderingActivity.class);
        intent.putExtra("store_id", storeId);
        intent.putExtra(SHOW_CART, showCart);
        if(showFavorite) {
            intent.putExtra(SHOW_FAVORITE, true);
        }
        ctx.startActivity(intent);

    }

    /**
     * After the base callback handles the answer, a non-null mRoot means a catalog arrived: it is
     * cached in the session, tabs are built, and only then is a chosen past order merged. A null
     * root shows an error whose button returns to the store list with a slide-from-left
     * transition.
     */
    private class OnGetMenuCbk extends GetMenuCbk {

        public OnGetMenuCbk(Activity ctx,int idstore, GetMenu req) {
            super(ctx, idstore, req);
        }

        @Override
        protected void onSuccess(AnswerObject<JacksonAnswer> answer) {
            super.onSuccess(answer);
            if (mRoot != null) {
                SessionManager.curCatalog = mRoot;
                createTabs(mRoot);
                processChoosenHistOrder();
            } else {
                Popup.popError(mCtx, mCtx.getString(R.string.err_store_not_opened), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        StoresListActivity.callMe((BaseFragmentActivity) mCtx, true,false);
                        mCtx.overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
                    }
                });
            }
        }
    }

    private Store mStore;

    /**
     * Click handler for an add-to-cart control; isDetail is passed through to the animation and
     * can be set by subclasses in the package.
     */
    public static class OnAddToCartListener implements View.OnClickListener {

        private MenuNode mNode;
        private OrderingActivity mAct;
        private ImageView mProductImg;
        protected boolean isDetail = false;

        public OnAddToCartListener(OrderingActivity act, MenuNode node, ImageView productImg) {
            mNode = node;
            mAct = act;
            mProductImg = productImg;
        }

        @Override
        public void onClick(View v) {
            // The add runs inside the Runnable handed to checkFidelity, so the product is added
            // only if and when checkFidelity runs it.
            SessionManager.curOrder.getCart().checkFidelity(mAct, mNode, new Runnable() {

				@Override
				public void run() {
		            // The fly-to-cart animation plays only when addToCart reports success.
		            if(SessionManager.curOrder.getCart().addToCart(mNode, mAct)) {
		                HashMap<String, String> map = new HashMap<String, String>();
		                map.put("MenuItem_Label", mNode.getName());
		                mAct.animateAddToCart(mProductImg, isDetail);
		            }
				}

            });
        }
    }

    private CartToggleButton mCartMenuIcon;
    private CartFragment mCartFrag;
    public NodeCategoryFragment mCatalogFrag;
    /**
     * Tracks the fragment on screen; toggles and the back handling compare it by reference with
     * the cart, search and catalog fragments.
     */
    private Fragment mCurrentFrag;
    /**
     * Holds SessionManager.currentId while search is open, so the back handling can restore it.
     */
    private int oldID;
    private MenuTabListener mCatalogListener;
    /**
     * The past-order request, kept so onPause can cancel it.
     */
    private NetworkManager.LaunchRequest<JSONObject> mRequest;
    /**
     * Fallback image for animateAddToCart when it is given null; cleared after each animation
     * starts.
     */
    public ImageView mImageToAnimate = null;
    private SearchProductFragment searchFrag;
    private NodeFavoriteFragment favoriteFrag;

    @Override
    public void onBackPressed() {

        // The listener's own stack is popped first, so the getFragment() checks below see the
        // state after that pop.
        if (mCatalogListener != null)
            mCatalogListener.popFragment();
        // Leaving the cart returns to search if a search fragment remains, otherwise to the
        // catalog, and shows the search button again.
        if (mCurrentFrag == mCartFrag && mCatalogListener != null && mCatalogListener.getFragment() != null ) {
            if(mCatalogListener.getFragment() instanceof SearchProductFragment) {
                mCurrentFrag = searchFrag;
            }
            else
                mCurrentFrag = mCatalogFrag;
            setSearchVisibility(View.VISIBLE);

        }
        else
            if(mCurrentFrag == searchFrag && mCatalogListener != null && mCatalogListener.getFragment() != null && !(mCatalogListener.getFragment() instanceof SearchProductFragment)) {
                mCurrentFrag = mCatalogFrag;
                SessionManager.currentId = oldID;
            }

        // The system back step then runs, with the reverse slide animation.
        super.onBackPressed();
        overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
    }

    public void updatePrice() {
        if (mCartFrag != null)
            mCartFrag.updatePrice();
    }

    /**
     * From the catalog or search this pushes the cart and hides the search button; from any other
     * fragment the toggle acts as a back press.
     */
    public void toggleCart() {
        if(mCurrentFrag == mCatalogFrag || mCurrentFrag == searchFrag) {
            mCurrentFrag = mCartFrag;
            if (mCartMenuIcon != null)
                mCartMenuIcon.setSearchVisibility(View.GONE);
            // The cart fragment is created on demand if it doesn't exist yet.
            if (mCurrentFrag == null) {
                mCartFrag = new CartFragment(this);
                mCurrentFrag = mCartFrag;
            }
            mCatalogListener.pushFragment(mCurrentFrag);
        }
        else {
            // Search is shown again before stepping back out of the cart.
            mCartMenuIcon.setSearchVisibility(View.VISIBLE);
            onBackPressed();
        }

    }

    /**
     * Example: with currentId 12, opening search stores oldID = 12 and sets currentId to -1;
     * backing out of search sets it to 12 again.
     */
    public void toggleProductSearch() {
        if(mCurrentFrag == mCatalogFrag) {
            mCurrentFrag = searchFrag;
            if (mCurrentFrag == null) {
                searchFrag = new SearchProductFragment(this);
                searchFrag.setNavigator(mCatalogListener);
                mCurrentFrag = searchFrag;
            }
            oldID = SessionManager.currentId;
            SessionManager.currentId = -1;
            mCatalogListener.pushFragment(mCurrentFrag);
        }
        else {
            this.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        // Only a non-negative id selects a store; without the extra the default of -1 skips store
        // lookup.
        int storeId = getIntent().getIntExtra("store_id", -1);

        if( storeId > -1 ) {
        	mStore = StoreManager.getInstance(this).getStoreById(storeId);

			// An id the StoreManager doesn't know falls back to the user's favorite store.
			if( mStore == null ) {
				mStore = SessionManager.curUser.getFavStore();
			}

            SessionManager.curStoreID = mStore.id;
        }

        ALog.i(this, "in Ordering mCurID value is " + storeId);

        // Pas encore de commande en cours => on charge le menu
        if (SessionManager.curOrder == null) {
            // The new order is bound to this store before the menu is requested.
            SessionManager.curOrder = new Order(mStore);
            ALog.i(this, "in Ordering mCurPos value is " + storeId);
            getMenu();
        } else if (SessionManager.curCatalog != null) {// On a deja le menu ici
            createTabs(SessionManager.curCatalog);
            processChoosenHistOrder();
        } else {
            // An order exists but no catalog is cached, so the menu is fetched again and the order
            // is kept.
            getMenu();
        }


        boolean goToFavorite = getIntent().getBooleanExtra(SHOW_FAVORITE, false);

        // mCatalogListener is set only once createTabs has run; if it hasn't by this point, the
        // favorite and cart extras are ignored.
        if(goToFavorite && mCatalogListener != null) {
            goToFavorite();

        }
        // Automatically show cart
        boolean showCart = getIntent().getBooleanExtra(SHOW_CART, false);

        if(showCart && mCatalogListener != null) {
            toggleCart();
        }

    }

    /**
     * A new favorites fragment is created and pushed on each call.
     */
    private void goToFavorite() {
        favoriteFrag = new NodeFavoriteFragment(this);
        favoriteFrag.setNavigator(mCatalogListener);
        mCurrentFrag = favoriteFrag;
        mCatalogListener.pushFragment(mCurrentFrag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Merges a received order's cart into the current one, recomputes totals and the badge, then
     * reports either success or the products that could not be added.
     */
    public void processReceivedOrder(Order receivedOrder) {
        Order curOrder = SessionManager.curOrder;

        curOrder.getCart().updateCartWith(receivedOrder.getCart());
        curOrder.getCart().updateTotalPriceAndAlcool();

        updateBadge();

        ArrayList<MenuNode> missingProds = curOrder.getCart().processMissingProds();

        String title, msg;
        String type;
        if (missingProds.isEmpty()) {
            msg = String.format(getString(R.string.order_num_and_date_format), curOrder.getIdorder(), curOrder.getDateStr(this));
            msg = String.format(getString(R.string.order_added_msg), msg);
            title = getString(R.string.order_added_title);
            toggleCart();
        } else {
            // The cart is opened only if at least one product made it in; the message differs
            // between all missing and some missing.
            if(curOrder.getCart().getNbProducts() != 0) {
                toggleCart();
            }
            title = getString(R.string.missing_prod_title);
            if (curOrder.getCart().getNbProducts() == 0)
                type = getString(R.string.missing_all_prods);
            else
                type = getString(R.string.missing_some_prods);

            StringBuilder sb = new StringBuilder();

            // Example: missing products "Tea" and "Jam" give "- Tea\n- Jam\n", which fills the
            // placeholder of the chosen format string.
            for (MenuNode p : missingProds) {
                sb.append("- ").append(p.getName()).append('\n');
            }
            msg = String.format(type, sb.toString());

        }

        // The chosen past order is cleared so a later catalog build doesn't merge it again.
        SessionManager.choosenHistOrder = null;

        updatePrice();
        Popup.popInfo(this, msg, title, null);

    }

    /**
     * Cette methode permet de combiner le choosenHistOrder avec le cart dans
     * currentOrder si besoin On ne modifie pas le cart dans l'ordre de
     * l'historique
     * */
    private void processChoosenHistOrder() {
        Order curOrder = SessionManager.curOrder;
        if (SessionManager.choosenHistOrder != null) {
            Order histOrder = SessionManager.choosenHistOrder;
            // Nothing else happens when addWholeCart returns false.
            boolean canProceed = curOrder.getCart().addWholeCart(histOrder.getCart(), this);
            if (canProceed) {
                // The current order takes the past order's date, name and id, so the request and
                // its callback refer to that order.
                curOrder.setDate(histOrder.getDate());
                curOrder.setName(histOrder.getName());
                curOrder.setIdorder(histOrder.getIdorder());
                try {

                    // The answer goes to GetOrderCbk with the current order; the handle is kept
                    // for cancellation in onPause.
                    mRequest = NetworkManager.submitRequest(new GetOrder(this, histOrder, mStore),
                            new GetOrderCbk(this, curOrder), this);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The badge shows the order's product count and is skipped until the options menu has been
     * inflated.
     */
    public void updateBadge() {
        if (mCartMenuIcon != null && SessionManager.curOrder != null)
            mCartMenuIcon.setText(String.valueOf(SessionManager.curOrder.getNbProducts()));
    }

    private void getMenu() {
        // The progress bar is stopped by createTabs on success, or in the catch block if the
        // request cannot be submitted.
        startProgressBar(0);
        try {
            int idStore = mStore.id;
            GetMenu req = new GetMenu(this,idStore);
            NetworkManager.submitRequest(req, new OnGetMenuCbk(this,idStore, req), this);
        } catch (Exception e) {
            e.printStackTrace();
            stopProgressBar();
        }
    }

    /**
     * Builds the root catalog fragment and a navigator whose overrides only delegate to
     * MenuTabListener, creates the cart fragment up front, and puts the catalog into the content
     * container.
     */
    public void createTabs(MenuNode node) {
        mCatalogFrag = new NodeCategoryFragment(node, this);

        mCatalogListener = new MenuTabListener(this, node.getName(), mCatalogFrag, R.id.content_container) {

            @Override
            public void pushFragment(Fragment dst) {
                super.pushFragment(dst);
            }

            @Override
            public void popToRootFragment(Fragment src) {
                super.popToRootFragment(src);
            }
        };

        mCartFrag = new CartFragment(this);
        updateBadge();

        this.getSupportFragmentManager().beginTransaction().replace(R.id.content_container, mCatalogFrag).commit();

        mCurrentFrag = mCatalogFrag;

        stopProgressBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadge();

        // A pending promotion action queued in the session runs once here and is then cleared.
        if (SessionManager.promoAddRun != null) {
            this.runOnUiThread(SessionManager.promoAddRun);
            SessionManager.promoAddRun = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any past-order request still in flight when the screen leaves the foreground.
        if(mRequest != null)
            mRequest.cancel(true);
    }

    @Override
    public int getActivityId() {
        return ActivitiesId.ORDERING;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart_menu, menu);

        // The toggle_cart item's action view is the CartToggleButton; it receives three listeners,
        // for the cart toggle, return to home and product search.
        mCartMenuIcon = (CartToggleButton) MenuItemCompat.getActionView(menu.findItem(R.id.toggle_cart));
        mCartMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCart();

            }
        });

        mCartMenuIcon.setReturnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.callMe(OrderingActivity.this);
            }
        });

        mCartMenuIcon.setSearchOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                toggleProductSearch();
            }
        });

        if (mCurrentFrag == mCartFrag) {
            mCartMenuIcon.setSearchVisibility(View.GONE);
        } else {
            mCartMenuIcon.setSearchVisibility(View.VISIBLE);
        }

        mCartMenuIcon.setSearchVisibility(View.VISIBLE);

        updateBadge();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;

    }

    @Override
    public void animateAddToCart(ImageView img) {
        animateAddToCart(img, false);
    }

    /**
     * Flies a shrinking copy of a product image from its screen position to the cart button, then
     * refreshes the badge.
     */
    public void animateAddToCart(ImageView img, boolean isDetail) {
        int[] dstCoords = new int[2];
        int[] coords = new int[2];
        mCartMenuIcon.getLocationOnScreen(dstCoords);
        // Target is near the button's right edge at mid-height: a button at (600, 40), 96 wide and
        // 48 high, gives (686, 64).
        dstCoords[0] += mCartMenuIcon.getWidth() - 10;
        dstCoords[1] += mCartMenuIcon.getHeight() / 2;

        // A null image falls back to mImageToAnimate; if both are null, only the badge is updated.
        if (img == null) {
            if (mImageToAnimate == null) {
                updateBadge();
                return;
            } else
                img = mImageToAnimate;
        }

        img.getLocationOnScreen(coords);

        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new AccelerateDecelerateInterpolator());

        // A copy is animated in the window's decor view, so the original image stays where it is.
        final ImageView toAnimate = new ImageView(this);
        toAnimate.setImageDrawable(img.getDrawable());
        toAnimate.setLayoutParams(new LinearLayout.LayoutParams(img.getMeasuredWidth(), img.getMeasuredHeight()));

        // Shrinks to 0.1% of its size around its own center over 500 ms, in step with the
        // translation.
        ScaleAnimation scale = new ScaleAnimation(1.f, .001f, 1.f, .001f, Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        scale.setStartOffset(0);
        scale.setDuration(500);
        scale.setFillAfter(true);
        set.addAnimation(scale);

        // Moves from the image's screen position to the target, offset by half the image size: a
        // 100x100 image aimed at (686, 64) ends at (636, 14).
        TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, coords[0], Animation.ABSOLUTE, dstCoords[0]
                - img.getWidth() / 2, Animation.ABSOLUTE, coords[1], Animation.ABSOLUTE, dstCoords[1] - img.getHeight()
                / 2);
        t.setInterpolator(new AccelerateDecelerateInterpolator());
        t.setFillAfter(true);
        t.setStartOffset(0);
        t.setDuration(500);

        set.addAnimation(t);

        final View content = getWindow().getDecorView();
        if (content instanceof ViewGroup)
            ((ViewGroup) content).addView(toAnimate);
        set.setFillAfter(true);

        toAnimate.clearAnimation();
        toAnimate.startAnimation(set);
        mImageToAnimate = null;

        // The copy is removed and the badge updated after 500 ms, matching the animation length,
        // so the count changes as the flight ends.
        Handler h = new Handler();

        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                ((ViewGroup) content).removeView(toAnimate);
                updateBadge();
            }
        }, 500);
    }

    /**
     * Does nothing until the options menu has created the cart button.
     */
    public void setSearchVisibility(int visibility) {
        if( mCartMenuIcon != null ) {
        mCartMenuIcon.setSearchVisibility(visibility);
        }
    }
}

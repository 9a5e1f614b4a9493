/*
 * Fragment showing the session's current order: a product list through OrderAdapter, the total
 * price, and two optional promo rows, one for deferred card or coupon money and one for an
 * immediate discount. It switches between an empty message and the cart content. Cancel asks for
 * confirmation, resets the order and finishes the host activity. Validate is guarded by
 * mIsValidating and checks the minimum amount. It then sends the cart directly when logged in, or
 * autologs in, refreshes history and then sends, or opens LoginActivity. The flag is shared with
 * the inner login callback and cleared again in onResume.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragment;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.data.Cart;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.network.LoginCbk;
import com.dorvitor.g20.network.PostCart;
import com.dorvitor.g20.network.PostCartCbk;
import com.dorvitor.g20.tools.SessionManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CartFragment extends BaseFragment {

    private OrderAdapter mOrderAdapter;
    private ListView     mCartList;
    private RelativeLayout mLayout;
    private RelativeLayout mCartLayout;

    private FontTextView mEmptyLayout;

    private FontTextView mDiffere_totalPrice;
    private RelativeLayout mDiffere_layout;

    private ImageView mInfoButton;

    private FontTextView mCardOrCouponText;


    private FontTextView mImmediate_totalPrice;
    private RelativeLayout mImmediate_layout;


    private TextView         mTotalPrice;

    /**
     * Re-entry guard for validateOrder: set when validation starts and cleared on every exit path,
     * in both login callbacks and in onResume.
     */
    private boolean mIsValidating = false;

    public CartFragment(BaseFragmentActivity ctx){
        super(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = (RelativeLayout) inflater.inflate(R.layout.cart_fragment, container, false);

        mEmptyLayout            = (FontTextView) mLayout.findViewById(R.id.empty);
        mCartLayout             = (RelativeLayout) mLayout.findViewById(R.id.cart_cont);
        mCartList               = (ListView)     mLayout.findViewById(R.id.cart_list);

        mTotalPrice             = (TextView) mLayout.findViewById(R.id.total_price);

        mDiffere_layout         = (RelativeLayout) mLayout.findViewById(R.id.total_won_money);
        mImmediate_layout       = (RelativeLayout) mLayout.findViewById(R.id.total_promo_cont);

        mCardOrCouponText       = (FontTextView) mLayout.findViewById(R.id.total_won_lbl);
        mDiffere_totalPrice     = (FontTextView) mLayout.findViewById(R.id.total_won_price);
        mImmediate_totalPrice   = (FontTextView) mLayout.findViewById(R.id.total_promo_price);

        mInfoButton             = (ImageView)    mLayout.findViewById(R.id.info_bt_promo);

        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Popup.popInfo(getActivity(), getResources().getString(R.string.promo_info_popup_text), getResources().getString(R.string.promo_info_popup_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });

        // Runs only after every view field above has been looked up, so each promo row can be
        // shown or hidden.
        updatePrice();

        initButtonsAction();

        // The adapter is handed SessionManager.curOrder once; later changes to that order reach
        // the list through notifyDataSetChanged in onResume.
        mOrderAdapter   = new OrderAdapter(getActivity(), 0, SessionManager.curOrder);
        mCartList.setAdapter(mOrderAdapter);
        return mLayout;
    }

    private void configureAccordingToEmpty() {
        // With no order or no cart both views keep the visibility they already have. Otherwise
        // exactly one of the empty message and the cart content is visible.
        if (mEmptyLayout != null && SessionManager.curOrder != null && SessionManager.curOrder.getCart() != null){
            boolean empty = SessionManager.curOrder.getCart().size() == 0;
            mEmptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
            mCartLayout.setVisibility(!empty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Clears the guard on return, for example after validateOrder opened LoginActivity, so the
        // validate button works again.
        mIsValidating = false;
        configureAccordingToEmpty();

        mOrderAdapter.notifyDataSetChanged();

    }

    public void updatePrice(){
        configureAccordingToEmpty();
        // Each block checks its own view for null, so updatePrice is harmless if called before
        // onCreateView.
        if (mTotalPrice != null && SessionManager.curOrder != null)
            mTotalPrice.setText(SessionManager.curOrder.getPriceStr());

        if (mDiffere_layout != null){
            // The deferred row needs a current order, a valid user promo, a promo in the cart and
            // diferePromoPrice above zero; a value of 0 hides the row.
            if (SessionManager.curOrder != null && SessionManager.isUserPromoValid() && SessionManager.curOrder.getCart().isPromoPresent && SessionManager.curOrder.getCart().diferePromoPrice > 0){
                //Show loyalty money if there whas a diffrence ...
                if ( SessionManager.curUser != null && SessionManager.curUser.loyalty_store_id == SessionManager.curOrder.getIdstore()){
                    mCardOrCouponText.setText(mCtx.getString(R.string.cart_total_won_money_card));
                } else {
                    mCardOrCouponText.setText(mCtx.getString(R.string.cart_total_won_money_coupon));
                }
                mDiffere_layout.setVisibility(View.VISIBLE);
                mDiffere_totalPrice.setText(SessionManager.curOrder.getCart().getDifferePromoPrice());
            } else {
                mDiffere_layout.setVisibility(View.GONE);
            }
        }

        if (mImmediate_layout != null){
            // Same conditions as the deferred row, but tested on immediatePromoPrice.
            if (SessionManager.curOrder != null && SessionManager.isUserPromoValid() && SessionManager.curOrder.getCart().isPromoPresent && SessionManager.curOrder.getCart().immediatePromoPrice > 0){
                //Show immediate promo if there is one
                mImmediate_layout.setVisibility(View.VISIBLE);
                mImmediate_totalPrice.setText(SessionManager.curOrder.getCart().getImmediatePromoPrice());
            } else {
                mImmediate_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs from the confirmation dialog's positive button; resetCurOrder runs before finish so the
     * host closes with the order already cleared.
     */
    protected void onConfirmCancelCart() {
        mIsValidating = false;
        HashMap<String, String> map = new HashMap<>();
        map.put("Basket_Count", String.valueOf(SessionManager.curOrder.getNbProducts()));
        map.put("Basket_Price", String.valueOf(SessionManager.curOrder.getPriceStr()));
        SessionManager.resetCurOrder();

        getActivity().finish();
    }

    private void initButtonsAction(){
        FontTextView cancelCartBtn = (FontTextView) mLayout.findViewById(R.id.cancel_order_btn);
        cancelCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null negative listener means choosing No just closes the dialog.
                Dialog d = Popup.popYesNoDialog(getActivity(), R.string.cancel_cart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmCancelCart();
                    }
                },
                        null);
                d.show();
            }
        });

        FontTextView validateCartBtn = (FontTextView) mLayout.findViewById(R.id.validate_order_btn);
        validateCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateOrder();
            }
        });
    }

    private void sendCart(){

        HashMap<String, String> map = new HashMap<>();
        map.put("Basket_Price", SessionManager.curOrder.getPriceStr());
        map.put("Basket_Count", String.valueOf(SessionManager.curOrder.getNbProducts()));


        // Starts the progress bar and submits the current order as a PostCart request, with
        // PostCartCbk handling the answer. If submitRequest throws, the bar is stopped and no
        // error is shown.
        mCtx.startProgressBar(0);
        try {
            ALog.i(this, "send cart to WS");
            NetworkManager.submitRequest(new PostCart((mCtx), (SessionManager.curOrder)), new PostCartCbk(mCtx), mCtx);
        } catch (Exception e) {
            mCtx.stopProgressBar();
        }
    }

    protected void validateOrder() {
        ALog.i(this, "try to validate car with mIsValiting value to : " + mIsValidating);
        if (!mIsValidating) {
            mIsValidating = true;

            Order curOrder = SessionManager.curOrder;
            OrderingActivity act = (OrderingActivity) getActivity();

            // A cart below Cart.MIN_AMOUNT shows an error popup and clears the guard without
            // contacting the server.
            if (curOrder.getPrice() >= Cart.MIN_AMOUNT) {
                // Prepare the send
                if (SessionManager.needLogin()) {
                    if (SessionManager.canAutologin(getActivity())) {
                        act.startProgressBar(0);
                        // The flag stays set until the asynchronous login answers, so a tap
                        // during login starts no other attempt.
                        SessionManager.autologin(act, new OnAutologinCbk(act, true));
                    } else {
                        Intent intent = new Intent(act, LoginActivity.class);
                        // The login intent carries this activity's id under CALLING_ACTIVITY; the
                        // guard is cleared before leaving because onResume runs only on return.
                        intent.putExtra(BaseFragmentActivity.CALLING_ACTIVITY, act.getActivityId());
                        mIsValidating = false;
                        act.startActivity(intent);
                    }

                } else {
                    sendCart();
                    // sendCart only submits the request, so the guard is released right away and a
                    // second tap can resubmit before the server answers.
                    mIsValidating = false;
                }
            } else {
                mIsValidating = false;
                Popup.popError(getActivity(), getString(R.string.cart_min_amount_not_attained),null);
            }
        }
    }

    /**
     * Send the cart on login success
     */
    private class OnAutologinCbk extends LoginCbk {

        /**
         * Ctor.
         *
         * @param ctx    Context of the requester
         * @param silent In case of an error, should we popup in app view (false) or just silently fail (true).
         */
        public OnAutologinCbk(Activity ctx, boolean silent) {
            // silent is passed to LoginCbk unchanged; validateOrder passes true.
            super(ctx, silent);
        }

        @Override
        protected void onSuccess(AnswerObject<JSONObject> answer) {
            super.onSuccess(answer);
            // The guard is cleared on success; the cart is sent only after the history refresh
            // calls back, which first stops the progress bar started by validateOrder.
            mIsValidating = false;
            //Now update history, then send the cart
            HistoryManager.getInstance(mCtx).getHistory(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Stops the bar from the login step before sendCart starts its own.
                            if (mCtx instanceof ProgressBarManager)
                                ((ProgressBarManager) mCtx).stopProgressBar();

                            sendCart();


                        }
                    }
            );
        }

        @Override
        protected boolean onError(AnswerObject<JSONObject> answer) {
            boolean res = super.onError(answer);
            mIsValidating = false;
            if (mCtx instanceof ProgressBarManager)
                ((ProgressBarManager) mCtx).stopProgressBar();
            // On login failure the current user is dropped and the login screen is opened, so the
            // user must log in by hand before validating again.
            SessionManager.curUser = null;
            LoginActivity.callMe(mCtx);
            return res;
        }
    }
}

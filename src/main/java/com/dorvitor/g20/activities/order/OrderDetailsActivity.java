/*
 * Shows a past or waiting order as a read-only list and lets the user order it again. onCreate
 * takes the order from the HistoryManager adapter when a history position extra is given,
 * otherwise from SessionManager.waitingOrder, and shows it through an OrderAdapter in history
 * mode. The action button stores the order in SessionManager.choosenHistOrder, loads the drive
 * stores and then opens the order's store. onResume clears choosenHistOrder, so coming back to
 * this screen drops that choice. The cancel path checks the login state before it sends a
 * CancelOrder request.
 */
package com.dorvitor.g20.activities.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.stores.StoreAdapter;
import com.dorvitor.g20.activities.stores.StoreDetailsActivity;
import com.dorvitor.g20.activities.stores.StoreManager;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.network.CancelOrder;
import com.dorvitor.g20.network.CancelOrderCbk;
import com.dorvitor.g20.network.LoginCbk;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;

import java.util.HashMap;

import org.json.JSONObject;

public class OrderDetailsActivity extends BaseFragmentActivity {
    /**
     * callMe stores the history position under this key. When the extra is missing, onCreate reads
     * -1.
     */
    public static final String ORDER_HISTORY_POS = "order-history-pos";

    private ListView mList;
    private FontTextView mHeader, mBtn;
    private OrderAdapter mAdapter;
    private Order mOrder;
    private RelativeLayout mTotalCont;

    @Override
    public int getActivityId() {
        return ActivitiesId.ORDERDETAILS;
    }

    /**
     * Show the details of the order at the given history position
     * @param ctx
     * @param position
     */
    public static void callMe(Context ctx, int position){
        Intent intent = new Intent(ctx, OrderDetailsActivity.class);
        intent.putExtra(ORDER_HISTORY_POS,position);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no position was passed, which selects the waiting-order path below.
        int pos = getIntent().getIntExtra(ORDER_HISTORY_POS, -1);

        setContentView(R.layout.activity_order_details);
        mHeader = (FontTextView) findViewById(R.id.header_label);
        mList = (ListView) findViewById(R.id.details_list);
        mBtn = (FontTextView) findViewById(R.id.action_btn);
        // verify if called from history or from confirmation tunnel
        if(pos > -1){
            // The position indexes HistoryManager's adapter, so it must still point at the same
            // order when this activity is created.
            mOrder = HistoryManager.getInstance(this).getAdapter().getItem(pos);
        }
        else{
            // waitingOrder must already be set, for example by
            // OrderFinishedActivity.callMe(Activity, Order). A null order fails at the header
            // formatting below.
            mOrder = SessionManager.waitingOrder;
        }
        FontTextView choose = (FontTextView) findViewById(R.id.choose_store);
        mTotalCont = (RelativeLayout) findViewById(R.id.total_cont);
        // In this screen the total is hidden, and the store prompt and the action button are
        // shown.
        mTotalCont.setVisibility(View.GONE);
        choose.setVisibility(View.VISIBLE);
        mBtn.setVisibility(View.VISIBLE);
        mAdapter = new OrderAdapter(this,OrderAdapter.MODE_HISTORY,mOrder);
        mList.setAdapter(mAdapter);
        // The header is formatted with the order id and the order's date string.
        mHeader.setText(String.format(getString(R.string.header_command_id_date),mOrder.getIdorder(),mOrder.getDateStr(this)));

        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDetailsActivity.this.onActionBtnClicked();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // clear the chosen history order
        SessionManager.choosenHistOrder = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.drawable.slide_enter_from_left,R.drawable.slide_exit_to_right);
    }

    /**
     * Triggered when user click action button
     */
    protected void onActionBtnClicked() {
        sendOrder();
    }

    /**
     * function to send the order from history
     */
    private void sendOrder (){
        // define order we want to send, used in storeDetailsActiviy
        SessionManager.choosenHistOrder = mOrder;
        // The progress bar starts before the drive stores load. The Runnable is the completion
        // callback of getDriveStores: it opens StoreDetailsActivity for the order's store with
        // true, then plays the forward slide.
        startProgressBar(0);
        StoreManager.getInstance(this).getDriveStores(new StoreAdapter(this), new Runnable() {
            @Override
            public void run() {
                StoreDetailsActivity.callMe(OrderDetailsActivity.this,mOrder.getIdstore(),true);
                overridePendingTransition(R.drawable.slide_enter_from_right,R.drawable.slide_exit_to_left);
            }
        });

    }

    /**
     * Triggered when user confirm cancellation
     */
    private void onConfirmCancel() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Basket_Price", mOrder.getPriceStr());
        map.put("Basket_Count", String.valueOf(mOrder.getNbProducts()));

        // If a login is needed, the app logs in automatically when it can and sends the cancel in
        // the login callback's onSuccess. Otherwise it opens LoginActivity and sends no cancel
        // from here. A logged-in user sends the cancel at once.
        if(SessionManager.needLogin()) {
            if(SessionManager.canAutologin(this)){
                SessionManager.autologin(this, new LoginCbk(this,true) {
                    @Override
                    protected void onSuccess(AnswerObject<JSONObject> answer) {
                        super.onSuccess(answer);
                        sendCancel();
                    }
                });
            }
            else {
                LoginActivity.callMe(this);
            }
        }
        else {
            sendCancel();
        }
    }

    /**
     * Send the cancel query to the server.
     * Called once the user is logged in.
     */
    protected void sendCancel(){
        // If submitRequest throws, the progress bar is stopped so it does not keep spinning.
        // Otherwise CancelOrderCbk handles the reply.
        try {
            startProgressBar(0);
            NetworkManager.submitRequest(new CancelOrder(this,mOrder),new CancelOrderCbk(this),this);
        }
        catch(Exception e){
            stopProgressBar();
        }
    }
}

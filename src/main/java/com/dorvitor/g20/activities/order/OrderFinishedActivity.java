/*
 * Shows the confirmation and readiness of SessionManager.waitingOrder, with a button that requests
 * an SMS and one that gives map directions to the order's store. The Order overload of callMe sets
 * waitingOrder before starting; the boolean overload relies on it being set already and uses its
 * flag to decide where back leads. onCreate reads the flag, looks up the views, wires the buttons,
 * then fillData picks texts from getIsReady. Directions need the drive store list: it is used
 * directly when StoreManager's mAllDrive is true and loaded first otherwise.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.account.TOUActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.stores.StoreAdapter;
import com.dorvitor.g20.activities.stores.StoreManager;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.network.GetStore;
import com.dorvitor.g20.network.GetStoreCbk;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;

public class OrderFinishedActivity extends BaseFragmentActivity {
    /**
     * When the extra is true, back starts HomeActivity instead of returning to the previous
     * screen.
     */
    public static final String IS_END_OF_ORDER_TUNNEL = "isEndOrderTunnel";

    private TextView mConfirmationTxt;
    private FontTextView mMessage,mCommandReady,mSMSBtn,mDirectionBtn,mThanks;
    private boolean mIsEndOfTunnel=false;
    private Order mOrder;
    public static void callMe(Activity ctx, boolean isEndOfTunel){
        Intent intent = new Intent(ctx,OrderFinishedActivity.class);
        intent.putExtra(IS_END_OF_ORDER_TUNNEL,isEndOfTunel);
        ctx.startActivity(intent);
    }

    /**
     * Show the status of the given order
     * @param ctx
     * @param order
     */
    public static void callMe(Activity ctx, Order order){
        Intent intent = new Intent(ctx,OrderFinishedActivity.class);
        // Set before the start so that onCreate reads this order into mOrder.
        SessionManager.waitingOrder = order;
        intent.putExtra(IS_END_OF_ORDER_TUNNEL,false);
        ctx.startActivity(intent);
    }

    @Override
    public int getActivityId() {
        return ActivitiesId.FINISHED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsEndOfTunnel = getIntent().getBooleanExtra(IS_END_OF_ORDER_TUNNEL, false);

        setContentView(R.layout.activity_order_finished);
        // Must be non-null, since fillData reads it right away.
        mOrder = SessionManager.waitingOrder;
        // Loaded from assets on every create and applied only to the confirmation text.
        // createFromAsset throws a RuntimeException if the font file is missing.
        Typeface tf = Typeface.createFromAsset(getAssets(), "metabooklf-roman-webfont.ttf");
        mConfirmationTxt = (TextView) findViewById(R.id.order_description);
        mConfirmationTxt.setTypeface(tf);
        mMessage = (FontTextView) findViewById(R.id.order_status);
        mCommandReady = (FontTextView) findViewById(R.id.command_ready);
        mSMSBtn = (FontTextView) findViewById(R.id.sms_btn);
        mDirectionBtn = (FontTextView) findViewById(R.id.direction_btn);
        mSMSBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSMSClicked();
            }
        });
        mDirectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirectionClicked();
            }
        });
        fillData();
    }

    private void getDirection() {
        // Reads SessionManager.waitingOrder again rather than mOrder. The lookup runs against
        // StoreManager's loaded stores, and whatever it returns is passed to getDirectionTo.
        Store s = StoreManager.getInstance(this).getStoreById(SessionManager.waitingOrder.getIdstore());
        Tools.getDirectionTo(this,s);
    }

    /**
     * Function to display directions to store using a map
     */
    protected void onDirectionClicked() {
        StoreManager manager = StoreManager.getInstance(this);
        // When mAllDrive is true the stores are used as loaded. Otherwise getDriveStores fills a
        // new StoreAdapter first and runs getDirection as its completion callback.
        if(manager.mAllDrive){
            getDirection();
        }
        else{
            StoreAdapter adapter = new StoreAdapter(this);
            manager.getDriveStores(adapter, new Runnable() {
                @Override
                public void run() {
                    getDirection();
                }
            });
        }


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the login entry in the bar's cart icon and makes its info button open the terms
        // screen, then returns true so the menu is displayed.
        mToggleCartIcon.setLoginVisible();
        mToggleCartIcon.setInfoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TOUActivity.callMe(OrderFinishedActivity.this);
            }
        });
        return true;
    }

    /**
     * Triggered when item is selected in actions bar
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res;
        // The info item opens the terms screen; every other item goes to the base class.
        switch (item.getItemId()){

            case R.id.info_item:
                TOUActivity.callMe(this);
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Request the store of the order for the SMS action
     */
    protected void onSMSClicked() {
        // The progress bar starts before the request. GetStore asks for the order's store, and
        // GetStoreCbk receives 0 and the order id. If submission throws, the bar is stopped.
        startProgressBar(0);
        try {
            NetworkManager.submitRequest(new GetStore(this,mOrder.getIdstore()), new GetStoreCbk(this,0,mOrder.getIdorder()),this);
        }
        catch(Exception e){
            stopProgressBar();
        }
    }

    private void fillData() {
        // The colour string and the order id are format arguments of command_confirmed, and the
        // result is parsed as HTML.
        mConfirmationTxt.setText(Html.fromHtml(getString(R.string.command_confirmed,"#54a124",mOrder.getIdorder())));
        // A ready order shows the ready message, a confirmation-sent note and the SMS button. An
        // order not yet ready shows the in-preparation text and hides the SMS button.
        if(mOrder.getIsReady()){
            ALog.d(this, "command is ready !!!");
            mMessage.setText(getString(R.string.order_ready,mOrder.getStorename()));
            mCommandReady.setText(getString(R.string.confirmation_sent));
            mCommandReady.setVisibility(View.VISIBLE);
            mSMSBtn.setVisibility(View.VISIBLE);
        }
        else{
            ALog.d(this, "command number is " + mOrder.getIdorder());
            ALog.d(this, "command is not ready !!!");
            mMessage.setText(getString(R.string.order_not_ready,mOrder.getStorename()));
            mCommandReady .setText(getString(R.string.command_in_preparation));
            mCommandReady.setVisibility(View.VISIBLE);
            mSMSBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {

        // On the end-of-tunnel path, super.onBackPressed is not called and no finish happens here;
        // HomeActivity is started instead.
        if(mIsEndOfTunnel){
            HomeActivity.callMe(this);
        }
        else {
            super.onBackPressed();
            overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);

        }
    }
}

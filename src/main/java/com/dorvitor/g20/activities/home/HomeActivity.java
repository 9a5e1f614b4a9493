/*
 * Main menu screen: five tiles each open another screen with the same slide transition, and an
 * action-bar cart icon shows the product count of SessionManager.curOrder. The icon is visible
 * only while an order exists. Each resume registers the connectivity receiver, which onPause
 * unregisters, and registers crash reporting. When online it restores the session and history;
 * when offline it loads a saved pending order from a file. The current-order tile is shown only
 * while SessionManager.waitingOrder is set, and the options menu is rebuilt so the cart icon
 * follows changes made by other screens.
 */
package com.dorvitor.g20.activities.home;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.ConnectivityReactor;
import com.dorvitor.android.http.ConnectivityReceiver;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.account.AccountActivity;
import com.dorvitor.g20.activities.account.HistoryActivity;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.order.OrderFinishedActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.network.LoginCbk;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.CartToggleButton;
import com.dorvitor.g20.tools.SessionManager;

import java.io.IOException;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.json.JSONObject;

public class HomeActivity extends BaseFragmentActivity implements ConnectivityReactor {

    private CartToggleButton mToggleCartIcon;
    private MenuItem         mToggleCartItem;

    private LinearLayout mMyCartBtn, mStoresBtn, mHistoryBtn, mAccountBtn, mCurOrderBtn;
    /**
     * Built in onCreate with this activity as its reactor; it is registered in onResume and
     * unregistered in onPause, so each register has a matching unregister.
     */
    private ConnectivityReceiver mConnectivity;

    @Override
    public int getActivityId() {
        return ActivitiesId.HOME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setContentView(R.layout.activity_home);

        //Init receiver
        mConnectivity = new ConnectivityReceiver(this);

        final View view = findViewById(android.R.id.content);
        // Posted so it runs after the first layout, when the visible display frame is known; the
        // frame's top edge is stored as the status bar height for other screens.
        view.post(new Runnable() {
            @Override
            public void run() {
                Rect rectgle= new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
                SessionManager.statusBarHeight = rectgle.top;
                SessionManager.actionBarHeight = 250;
            }
        });

        mMyCartBtn  = (LinearLayout) findViewById(R.id.mycart_category);
        mStoresBtn  = (LinearLayout) findViewById(R.id.stores_category);
        mHistoryBtn = (LinearLayout) findViewById(R.id.history_category);
        mAccountBtn = (LinearLayout) findViewById(R.id.account_category);
        mCurOrderBtn = (LinearLayout) findViewById(R.id.cur_order_category);


        mMyCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyCartClicked();
            }
        });
        mStoresBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoresClicked();
            }
        });
        mAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountClicked();
            }
        });
        mHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryClicked();
            }
        });
        mCurOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurOrderClicked();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cart_menu, menu);
        mToggleCartItem = menu.findItem(R.id.toggle_cart);

        // The cart menu item's action view is a CartToggleButton. This field stays null until the
        // menu exists, which is why updateBadge checks it.
        mToggleCartIcon = (CartToggleButton) MenuItemCompat.getActionView(mToggleCartItem);
        mToggleCartIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cartClicked();
            }
        });
        // Fills the badge as soon as the icon exists, so the first count does not wait for another
        // update.
        updateBadge();
        return true;
    }

    @Override
    protected void cartClicked() {
        // Opens the ordering screen for the session's current store, passing true.
        OrderingActivity.callMe(this, SessionManager.curStoreID, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after onCreateOptionsMenu and again after each supportInvalidateOptionsMenu, so
        // clearing curOrder elsewhere hides the icon on the next resume.
        mToggleCartIcon.setVisible(SessionManager.curOrder != null);
        return true;
    }


    /**
     * Sets the badge to the order's product count, for example "3". When there is no icon or no
     * order it leaves the text as it was.
     */
    public void updateBadge(){
        if (mToggleCartIcon != null) {
            if (SessionManager.curOrder !=  null){
                mToggleCartIcon.setText(String.valueOf(SessionManager.curOrder.getNbProducts()));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerReceivers in onResume; without it the receiver would stay registered
        // while paused.
        unregisterReceivers();
    }

    /**
     * Three cases: if login is needed and autologin is possible, it logs in and then fetches
     * history; if already logged in, it fetches history directly; if login is needed but autologin
     * is not possible, it does nothing. Both history callbacks are empty, so the result is only
     * kept by HistoryManager.
     */
    protected void getSession(){
        if (SessionManager.canAutologin(this) && SessionManager.needLogin()){
            SessionManager.autologin(this, new LoginCbk(this, true) {
                @Override
                protected void onSuccess(AnswerObject<JSONObject> answer) {
                    super.onSuccess(answer);

                    HistoryManager.getInstance(mCtx).getHistory(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            });
        } else if (!SessionManager.needLogin()){
            HistoryManager.getInstance(this).getHistory(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceivers();

        checkForCrashes();

        if (NetworkManager.isOnline(this)){
            getSession();
        } else {
            try {
                // The saved order is read as a JSON string from a file under the package name and
                // mapped into an Order. If the read gives null, waitingOrder keeps its previous
                // value. An IOException is only printed.
                String order = Tools.readFromFile(this, getPackageName(), Order.PENDING_ORDER_FILE);
                if (order != null){
                    SessionManager.waitingOrder = Order.getJsonManager().readValue(order, Order.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // In the online branch waitingOrder is not set here, so the tile shows whatever the
        // session already holds.
        mCurOrderBtn.setVisibility(SessionManager.waitingOrder != null ? View.VISIBLE : View.GONE);
        // Makes onPrepareOptionsMenu run again, refreshing the cart icon's visibility after
        // returning from other screens.
        supportInvalidateOptionsMenu();
    }

    public static void callMe(Activity ctx){
        Intent intent = new Intent(ctx, HomeActivity.class);
        // With CLEAR_TOP, any activities above an existing HomeActivity in the task are closed, so
        // coming back from the ad or a deeper screen does not stack another menu on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    private void checkForCrashes() {
        // The HockeyApp token is read from the manifest meta-data key "HockeyToken"; this runs on
        // every resume.
        CrashManager.register(this, Tools.getMetaData(this,"HockeyToken"), new CrashManagerListener() {
            @Override
            public Boolean onCrashesFound() {
                return true;
            }
        });
    }

    private void checkForUpdates() {
    }

    private void registerReceivers() {
        registerReceiver(mConnectivity, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterReceivers() {
        unregisterReceiver(mConnectivity);
    }

    @Override
    public void onConnectivityLost() {
    }

    @Override
    public void onConnectivityOk() {
    }


    //BUTTON ACTIONS

    protected void onAccountClicked() {
        // A logged-out user goes to LoginActivity and a logged-in user goes to AccountActivity.
        // The transition is applied right after each startActivity so it affects that launch.
        if (SessionManager.needLogin()) {
            LoginActivity.callMe(this);
            overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
        } else {
            AccountActivity.callMe(this);
            overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
        }
    }

    protected void onMyCartClicked()
    {
        StoresListActivity.callMe(this,true, false);
        overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
    }

    protected void onStoresClicked() {
        StoresListActivity.callMe(this);
        overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
    }

    protected void onCurOrderClicked() {
        // Opens the screen for the waiting order, passing false; this tile is reachable only while
        // waitingOrder is non-null.
        OrderFinishedActivity.callMe(this, false);
        overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
    }

    protected void onHistoryClicked() {
        HistoryActivity.callMe(this, false);
        overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
    }
}

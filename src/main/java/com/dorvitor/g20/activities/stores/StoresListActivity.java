/*
 * Shows a list of stores that StoreManager loads into a StoreAdapter, limited to drive stores when
 * the ONLY_DRIVE extra is set, and lets the user search it through the keyboard's search action. A
 * tap on a row either hands the row back to the caller as an activity result or opens the store's
 * details, depending on how callMe started the screen. The action bar's cart icon opens ordering
 * for SessionManager.curStoreID, and its return listener opens the home screen. A fragment held in
 * mCurrentFragment is removed before instance state is saved and put back on the next onResume.
 */
package com.dorvitor.g20.activities.stores;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.EmptyPanelDisplayer;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragment;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.CartToggleButton;
import com.dorvitor.g20.tools.SessionManager;

/**
 * Activity to show the list of stores and perform actions on the list
 *
 */
public class StoresListActivity extends BaseFragmentActivity implements EmptyPanelDisplayer {

    /**
     * Intent extra keys written by callMe and read back in onCreate.
     */
    private static final String ONLY_DRIVE = "only_drive";
    private static final String RETURN_RESULT = "return_result";

    /**
     * Receives the StoreManager results, both for the initial load and for searches, and backs the
     * ListView.
     */
    protected StoreAdapter mAdapter;
    private ListView mListView;
    private EditText mSearchInput;
    private BaseFragment mCurrentFragment;
    /**
     * Set in onSaveInstanceState when mCurrentFragment was removed, and cleared in onResume once
     * it is re-added.
     */
    private boolean mNeedRestore;
    private boolean mOnlyDrive;
    private boolean mReturnResult;

    /** Static infrastructure */

    /**
     * Start the StoresListActivity with the stores list
     * @param ctx
     */
    public static void callMe(BaseFragmentActivity ctx) {
        // Plain start: all stores, with no result expected.
        callMe(ctx, false, false);
    }

    /**
     * Start the StoresListActivity with the stores list
     * @param ctx
     * @param onlyDrive
     * @param forResult
     */
    public static void callMe(BaseFragmentActivity ctx, boolean onlyDrive, boolean forResult) {
        Intent intent = new Intent(ctx, StoresListActivity.class);
        intent.putExtra(ONLY_DRIVE, onlyDrive);
        intent.putExtra(RETURN_RESULT, forResult);
        // For a plain start, CLEAR_TOP brings back an existing instance in the task and drops
        // activities above it; a start for result skips the flag so the caller stays below to
        // receive the result.
        if(!forResult) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(CALLING_ACTIVITY, ctx.getActivityId());
        // Request code 0 is the only one used here, so a caller cannot tell this result apart from
        // its other requests by code.
        if (forResult) {
            ctx.startActivityForResult(intent,0);
        } else {
            ctx.startActivity(intent);
        }
    }

    /* (non-Javadoc)
     * @see com.dorvitor.g20.activities.BaseFragmentActivity#getActivityId()
     */
    @Override
    public int getActivityId() {
        return ActivitiesId.STORESLIST;
    }

    /* (non-Javadoc)
     * @see com.dorvitor.g20.activities.BaseFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stores_list);
        // Both flags default to false when the extras are absent, for example when the activity is
        // launched without callMe.
        mOnlyDrive = getIntent().getBooleanExtra(ONLY_DRIVE, false);
        mReturnResult = getIntent().getBooleanExtra(RETURN_RESULT, false);

        mAdapter = new StoreAdapter(this, mOnlyDrive);

        // Shows the progress indicator before the load below starts filling mAdapter.
        startProgressBar(0);

        mListView =  (ListView)findViewById(R.id.stores_list);
        mSearchInput = (EditText)findViewById(R.id.search_input);


        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onStoreClicked(position);
            }
        });

        // The drive-only load takes a second argument, passed as null here; in either case results
        // go straight into mAdapter.
        if(mOnlyDrive) {
            StoreManager.getInstance(this).getDriveStores(mAdapter, null);
        } else {
            StoreManager.getInstance(this).getStores(mAdapter);
        }

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false for the others leaves their
                // default keyboard behaviour in place.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return onSearchClicked(v);
                }
                return false;
            }
        });

    }

    /* (non-Javadoc)
     * @see com.dorvitor.g20.activities.BaseFragmentActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //On appelle le parseur XML pour placer le bon menu
        getMenuInflater().inflate(R.menu.cart_menu, menu);
        //On récupère l'action view de notre actionbar
        //On place un gestionnaire d'évènement dessus pour ouvrir le panier
        mToggleCartItem = menu.findItem(R.id.toggle_cart);
        mToggleCartIcon = (CartToggleButton) MenuItemCompat.getActionView(mToggleCartItem);
        mToggleCartIcon.setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                cartClicked();
            }
        });
        mToggleCartIcon.setReturnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.callMe(StoresListActivity.this);
            }
        });

        // Runs after mToggleCartIcon is set, so the badge can show the current order's count on
        // first display.
        updateBadge();

        return true;
    }

    /* (non-Javadoc)
     * @see com.dorvitor.g20.activities.BaseFragmentActivity#cartClicked()
     */
    @Override
    protected void cartClicked() {
        OrderingActivity.callMe(this, SessionManager.curStoreID, true);
    }

    /* (non-Javadoc)
     * @see com.dorvitor.g20.activities.BaseFragmentActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cart icon shows only while an order exists; onResume calls
        // supportInvalidateOptionsMenu so this check runs again when the user comes back.
        mToggleCartIcon.setVisible(SessionManager.curOrder != null);
        return true;
    }

    /**
     * Show the number of products of the current order on the cart icon
     */
    public void updateBadge() {
        // The icon is null until onCreateOptionsMenu has run, and with no current order the badge
        // keeps its previous text.
        if(null != mToggleCartIcon && SessionManager.curOrder != null) {
            mToggleCartIcon.setText(String.valueOf(SessionManager.curOrder.getNbProducts()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(null != mAdapter) {
            // Refreshes the rows only when the adapter already holds stores, for example after
            // returning from details, so an empty list still waiting on the load is left
            // untouched.
            if(mAdapter.getCount() > 0) {
                mAdapter.notifyDataSetChanged();
                mAdapter.notifyDataSetInvalidated();
            }
        }

        // Puts back the fragment that onSaveInstanceState removed, replacing whatever is in the
        // content root.
        if(mNeedRestore && null != mCurrentFragment) {
            mNeedRestore = false;
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mCurrentFragment).commit();
        }
        supportInvalidateOptionsMenu();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ALog.d(this, "onSaveInstanceState : " + mCurrentFragment);
        // The fragment is removed before super saves state, so it is not written into the saved
        // bundle; onResume adds it again.
        if(null != mCurrentFragment) {
            mNeedRestore = true;
            getSupportFragmentManager().beginTransaction().remove(mCurrentFragment).commit();
        }
        super.onSaveInstanceState(outState);
    }    
    
    @Override
    public void displayEmptyPanel(String msg) {
        // Forwards only when the current fragment implements the same interface; otherwise the
        // message is dropped.
        if(mCurrentFragment instanceof EmptyPanelDisplayer) {
            ((EmptyPanelDisplayer)mCurrentFragment).displayEmptyPanel(msg);
        }

    }

    @Override
    public void hideEmptyPanel() {
        if(mCurrentFragment instanceof EmptyPanelDisplayer) {
            ((EmptyPanelDisplayer)mCurrentFragment).hideEmptyPanel();
        }
    }

    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses slide directions opposite to those used when opening store details.
        overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
    }

    /**
     * onSearchClicked
     * @param v
     * @return
     */
    protected boolean onSearchClicked(TextView v) {
        // Surrounding whitespace is trimmed, so a query of only spaces counts as empty and shows
        // the error popup instead of searching.
        String terms = v.getText().toString().trim();
        if(terms.length() > 0) {
            Tools.hideKeyboard(this, mSearchInput);
            startProgressBar(R.string.searching);
            // Search results replace the adapter contents through the same adapter used for the
            // initial load, keeping the drive-only filter.
            StoreManager.getInstance(this).searchStores(terms, mOnlyDrive, mAdapter);
        } else {
            Popup.popError(this, getString(R.string.need_search_term), null);
        }
        // Always false, so the editor listener never consumes the search action; the keyboard is
        // hidden explicitly above instead.
        return false;
    }

    /**
     * go to ordering
     * @param id
     */
    protected void goToOrdering(int id) {
        // Passes false as the third argument, where cartClicked passes true.
        OrderingActivity.callMe(this, id, false);
    }

    /**
     * onStoreCliked
     * @param position
     */
    protected void onStoreClicked(int position) {
        // position is the clicked row's, as passed from onItemClick.
        if(mReturnResult) {
            // In result mode the launching intent itself becomes the result data, with the row
            // position under "store_id", before the screen closes with RESULT_OK.
            Intent data = getIntent();
            data.putExtra("store_id", position);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // Opens details for the tapped row, sliding in from the right; onBackPressed plays the
            // reverse slide.
            StoreDetailsActivity.callMe(this, position);
            overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
        }

    }
}

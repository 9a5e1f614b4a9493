/*
 * Shows two favourite-store fields and two opt-in check boxes for a user profile. The profile is
 * either the one being created (CreateAccountActivity.user) or the one being edited
 * (AccountActivity.mEditingProfile), chosen by whether the context activity is a
 * CreateAccountActivity. Tapping a store field records its index in mCurIdx and opens the store
 * list when online; update() later re-reads the store names from the profile. On the edit screen,
 * toggling either box restarts a shared 2-second delay, after which OptInUpdater copies both flags
 * into the profile and submits an UpdateAccount request. On the creation screen, the validate
 * button copies the flags and calls sendAccountCreation.
 */
package com.dorvitor.g20.activities.account;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragment;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.UserProfile;
import com.dorvitor.g20.network.UpdateAccount;
import com.dorvitor.g20.tools.SessionManager;

import org.json.JSONObject;

public class FavoritesFragment extends BaseFragment
{
    private EditText       mFavStore1;
    private EditText       mFavStore2;
    private CheckBox       mOptInMail;
    private CheckBox       mOptInSms;
    private FontTextView   mValidateBtn;
    /**
     * Index of the store field last tapped, 1 or 2, as passed by OnFavStoreClicked to
     * launchSearch.
     */
    public int             mCurIdx;
    private LinearLayout   mFragment;

    public static final String FAV_STORE_IDX = "fav_store_idx";
    public static final int REQ_FAV_STORE = 1000;

    /**
     * Debounce pair shared by both check boxes: the handler is replaced on each toggle, and the
     * same runnable instance is posted each time, so removeCallbacks can cancel the pending
     * update.
     */
    private Handler         mUpdateOptInHandler = null;
    private Runnable        mUpdateOptInAction = null;
    /**
     * Decided once, in the context constructor; the no-argument constructor leaves it false, so
     * such a fragment behaves as the edit screen.
     */
    private boolean         mIsCreationAccount;

    /**
     * Passes a null context; mCtx is filled in later by the delayed runnable in onCreateView or by
     * launchSearch.
     */
    public FavoritesFragment()
    {
        super(null);
    }
    
    public FavoritesFragment (BaseFragmentActivity ctx)
    {
        super(ctx);
        mIsCreationAccount = ctx instanceof CreateAccountActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        mFragment = (LinearLayout)inflater.inflate(R.layout.favorites_stores_cell, container, false);
        mFavStore1 = (EditText)mFragment.findViewById(R.id.fav_store_1);
        mFavStore2 = (EditText)mFragment.findViewById(R.id.fav_store_2);
        mOptInMail = (CheckBox)mFragment.findViewById(R.id.opt_in_mail_btn);
        mOptInSms = (CheckBox)mFragment.findViewById(R.id.opt_in_sms_btn);
        mValidateBtn = (FontTextView)mFragment.findViewById(R.id.validate_btn);
        
        mFavStore1.setOnClickListener(new OnFavStoreClicked(1));
        mFavStore2.setOnClickListener(new OnFavStoreClicked(2));

        // Restore the context if missing and re-enable clicks on the creation screen
        Handler h = new Handler();
        // Runs 1000 ms after the view is created, posted to the looper of the thread calling
        // onCreateView.
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentActivity activity = FavoritesFragment.this.getActivity();
                if (FavoritesFragment.this.mCtx == null)
                {
                    FavoritesFragment.this.mCtx = (BaseFragmentActivity)activity;
                }
                if (activity instanceof CreateAccountActivity)
                {
                    ((CreateAccountActivity)activity).mAlreadyClicked = false;
                }
            }
        }, 1000);
        // Must be created before fillView attaches the listeners, because OnOptInChanged posts and
        // cancels this exact object.
        mUpdateOptInAction = new OptInUpdater();
        fillView();
        return mFragment;
    }


    /**
     * Each field gets the name of its favourite store, or stays empty.
     */
    private void fillFavStores()
    {
        UserProfile profile = mIsCreationAccount ? CreateAccountActivity.user : AccountActivity.mEditingProfile;
        mFavStore1.setText(profile.getFavStoreName());
        // The second field shows entry 1 of favorites_stores, or an empty string when the list
        // holds zero or one store.
        mFavStore2.setText(profile.favorites_stores.size() > 1 ? profile.favorites_stores.get(1).name : "");
    }
    
    
    private void fillView()
    {
        final UserProfile user = mIsCreationAccount ? CreateAccountActivity.user : AccountActivity.mEditingProfile;
        fillFavStores();
        mOptInMail.setChecked(user.isOptInMail());
        mOptInSms.setChecked(user.isOptInSMS());
        if (mIsCreationAccount)
        {
            mValidateBtn.setVisibility(View.VISIBLE);
            mValidateBtn.setOnClickListener(new View.OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    // The flags are read from the boxes at click time, so toggles before
                    // validating need no request.
                    user.setOptInMail(mOptInMail.isChecked());
                    user.setOptInSMS(mOptInSms.isChecked());
                    ((CreateAccountActivity)mCtx).sendAccountCreation();
                }
            });
        }
        else
        {
            mValidateBtn.setVisibility(View.GONE);
        }
        
        // Listeners are attached after setChecked above, so filling the view never schedules an
        // update. On the creation screen, toggling sends no update request: validate reads the
        // boxes.
        if (!mIsCreationAccount)
        {
            // Each box gets its own listener, but both use the same handler field and runnable, so
            // toggling either box resets one shared timer.
            mOptInMail.setOnCheckedChangeListener(new OnOptInChanged());
            mOptInSms.setOnCheckedChangeListener(new OnOptInChanged());
        }
    }
    
    private void launchSearch(int idx)
    {
        // Set before the connectivity check, so the index changes even when the offline error is
        // shown.
        mCurIdx = idx;
        // mCtx is null when the fragment came from the no-argument constructor and a field is
        // tapped before the delayed runnable has run.
        if (mCtx == null)
        {
            mCtx = (BaseFragmentActivity)getActivity();
        }
        if (NetworkManager.isOnline(mCtx))
        {
            StoresListActivity.callMe(mCtx, true, true);
        }
        else
        {
            Popup.popError(mCtx, getString(R.string.err_no_connectivity), null);
        }
    }


    /**
     * Refreshes only the two store fields; the check boxes keep their current state.
     */
    public void update()
    {
        fillFavStores();
    }

    /**
     * Writes the current state of both boxes into the edited profile, then sends the whole profile
     * in one UpdateAccount request.
     */
    private class OptInUpdater implements Runnable
    {
        @Override
        public void run()
        {
            final UserProfile user = AccountActivity.mEditingProfile;
            user.setOptInMail(mOptInMail.isChecked());
            user.setOptInSMS(mOptInSms.isChecked());
            try
            {
                NetworkManager.submitRequest(new UpdateAccount(mCtx, user), new RequestCallback(mCtx)
                {

                    @Override
                    protected void onSuccess(AnswerObject<JSONObject> answer)
                    {
                        // curUser takes the new flags only on success. On failure the edited
                        // profile still holds them.
                        SessionManager.curUser.updateWith(user);
                    }

                    @Override
                    protected boolean onError(AnswerObject<JSONObject> answer)
                    {
                        return false;    // not handled
                    }
                } , mCtx);
            }
            catch (Exception e)
            {
                // A submission failure is only printed: no retry is made, and the edited profile
                // keeps the new flags.
                e.printStackTrace();
            }
        }
    }
    
    private class OnOptInChanged implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (mUpdateOptInHandler != null)
            {
                // Example: mail toggled at 0 s, SMS at 1.5 s; the first post is cancelled and one
                // request goes out at 3.5 s with both flags.
                mUpdateOptInHandler.removeCallbacks(mUpdateOptInAction);
            }
            mUpdateOptInHandler = new Handler();
            mUpdateOptInHandler.postDelayed(mUpdateOptInAction, 2000);
        }
    }
    
    private class OnFavStoreClicked implements View.OnClickListener
    {
        private int mIdx;
        
        public OnFavStoreClicked(int idx)
        {
            mIdx = idx;
        }

        @Override
        public void onClick(View v)
        {
           launchSearch(mIdx);
        }
    }
}

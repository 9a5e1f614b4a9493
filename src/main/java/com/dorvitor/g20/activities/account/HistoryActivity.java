/*
 * Full-screen host for HistoryFragment. onCreate places a new HistoryFragment in
 * android.R.id.content with fade animations. callMe starts this activity either for a result or as
 * a cleared-top normal start, and back navigation uses a slide transition.
 */
package com.dorvitor.g20.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragment;
import com.dorvitor.g20.activities.BaseFragmentActivity;

public class HistoryActivity extends BaseFragmentActivity
{
    
    
    private BaseFragment mCurrentFragment;
    private boolean      mNeedRestore;
    private HistoryFragment mHistoryFrag;

    public static void callMe(BaseFragmentActivity ctx)
    {
        callMe(ctx, false);
    }


    /**
     * When forResult is false, FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of this
     * activity in the task and removes activities above it. When true, the activity starts with
     * request code 0 and no flag. In both cases the caller's id goes in the CALLING_ACTIVITY
     * extra.
     */
    public static void callMe(BaseFragmentActivity ctx, boolean forResult)
    {
        Intent intent = new Intent(ctx, HistoryActivity.class);
        if (!forResult)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(CALLING_ACTIVITY, ctx.getActivityId());
        if (forResult)
        {
            ctx.startActivityForResult(intent, 0);
        }
        else
        {
            ctx.startActivity(intent);
        }
    }


    @Override
    public int getActivityId()
    {
        // Fixed id for this screen; callers of other activities pass it as CALLING_ACTIVITY.
        return 1002;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment receives this activity, so HistoryManager.getInstance rebinds its singleton
        // and adapter to this screen.
        mHistoryFrag = new HistoryFragment(this);
        mCurrentFragment = mHistoryFrag;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.drawable.fade_in, R.drawable.fade_out, R.drawable.fade_in, R.drawable.fade_out);
        transaction.replace(android.R.id.content, mCurrentFragment);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      // Returns true whatever the base class returned, so the menu is shown.
      super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-attaches the current fragment once when the restore flag is set, then clears the flag
        // so later resumes skip it.
        if (mNeedRestore && mCurrentFragment != null)
        {
            mNeedRestore = false;
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mCurrentFragment).commit();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        ALog.d(this, "onSaveInstanceState : " + mCurrentFragment);
        super.onSaveInstanceState(outState);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-out replaces the default finish animation.
        overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);

    }


}

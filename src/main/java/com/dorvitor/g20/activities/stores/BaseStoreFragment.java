/*
 * Base for store-list fragments, where a subclass-set flag decides what a tapped store does. With
 * mReturnResult set, the tap returns the store id to the activity that launched this one and
 * closes it; otherwise it opens the store's details page with a slide transition.
 */
package com.dorvitor.g20.activities.stores;

import android.app.Activity;
import android.content.Intent;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragment;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;

public abstract class BaseStoreFragment extends BaseFragment {
    protected StoreAdapter mAdapter;
    protected boolean mReturnResult;

    public BaseStoreFragment(BaseFragmentActivity ctx) {
        super(ctx);
    }


    protected void goToOrdering(int id) {
        OrderingActivity.callMe(mCtx, id, false);
    }

    protected void onStoreClicked(int id) {
        if (mReturnResult) {
            Intent i = mCtx.getIntent();
            // The id travels under the key store_id in the activity's own launch intent, which is
            // reused as the result intent.
            i.putExtra("store_id", id);
            mCtx.setResult(Activity.RESULT_OK, i);
            mCtx.finish();
        } else {
            StoreDetailsActivity.callMe(mCtx, id);
            mCtx.overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
        }
    }

}

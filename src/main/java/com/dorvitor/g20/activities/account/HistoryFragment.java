/*
 * Shows the order history list using the adapter owned by HistoryManager. When the user is logged
 * in, creating the view starts the progress bar (if the activity supports one) and forces a
 * history reload. Tapping an order row opens OrderFinishedActivity for a recallable order, or
 * OrderDetailsActivity with the tapped list position otherwise.
 */
package com.dorvitor.g20.activities.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragment;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.order.OrderDetailsActivity;
import com.dorvitor.g20.activities.order.OrderFinishedActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

public class HistoryFragment extends BaseFragment
{
    private HistoryManager mManager;
    private LinearLayout   mFragment;
    private ListView       mListView;
    private HistoryAdapter mAdapter;

    
    public HistoryFragment(BaseFragmentActivity ctx)
    {
        super(ctx);
        // The singleton is rebound to this context, so its adapter and progress-bar calls use this
        // activity.
        mManager = HistoryManager.getInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // When login is needed, no request is made and the list shows whatever the shared adapter
        // already holds.
        if (!SessionManager.needLogin())
        {
            if (mCtx instanceof ProgressBarManager) {
                mCtx.startProgressBar(0);
            }
            // force true bypasses the 20-minute cache, so each new view refetches.
            mManager.getHistory(null, true);
        }
        mAdapter = mManager.getAdapter();
        mFragment = (LinearLayout)inflater.inflate(R.layout.history_fragment, container, false);
        mListView = (ListView)mFragment.findViewById(R.id.the_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id)
            {
                onItemClicked(pos);
                
            }
        });
        return mFragment;
    }

    protected void onItemClicked(int pos)
    {
        // With no data, row 1 is the empty message, and getItem(1) would reach mPastOrder.get(0)
        // on an empty list; this guard prevents that.
        if (mAdapter.getDataCount() > 0 )
        {
            final Order o = mAdapter.getItem(pos);
            if (o.getIsRecallable())
            {
                OrderFinishedActivity.callMe(mCtx, o);
                mCtx.overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left); 
            }
            else
            {
                // Passes the list position, which counts the button row, not the data index.
                OrderDetailsActivity.callMe(mCtx, pos);
                mCtx.overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
            }
        }
    }

    
}

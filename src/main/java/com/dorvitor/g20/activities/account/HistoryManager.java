/*
 * Process-wide singleton that owns the history adapter and fetches order history from the server.
 * It reuses a fetched result for up to 20 minutes. getInstance rebinds the manager and adapter to
 * the latest activity passed in. getHistory either runs the caller's action at once from cache, or
 * submits a GetHistory request whose callback clears the adapter, lets GetHistoryCbk fill it, and
 * then runs the action.
 */
package com.dorvitor.g20.activities.account;

import android.app.Activity;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.network.GetHistory;
import com.dorvitor.g20.network.GetHistoryCbk;

import java.util.Date;

import org.json.JSONObject;

public class HistoryManager
{    
    /**
     * Held statically, so it keeps a reference to the last activity given to getInstance.
     */
    private static HistoryManager instance = null;
    private Activity mCtx;
    /**
     * Set only on a successful response and null before the first one, so the first call always
     * fetches and a failed request leaves the cache age unchanged.
     */
    private Date       mLastRequest;
    private HistoryAdapter mAdapter;
    
    private HistoryManager(Activity ctx)
    {
        mCtx = ctx;
        mAdapter = new HistoryAdapter(ctx);
    }

    public static HistoryManager getInstance(Activity ctx)
    {
        if (instance == null)
        {
            instance = new HistoryManager(ctx);
        }
        // Runs on every call, not just on creation, so later callers replace the activity used for
        // requests and the progress bar.
        instance.mCtx = ctx;
        instance.mAdapter.setContext(ctx);
        return instance;
    }

    public HistoryAdapter getAdapter()
    {
        return mAdapter;
    }

    
    /**
     * Non-forced form: serves from cache when the last success is recent enough.
     */
    public void getHistory(Runnable action)
    {
        getHistory(action, false);
    }

    /**
     * Within 1,200,000 ms (20 min) of the last success, and unless forced, action runs at once
     * with no request. When stale and offline, nothing is sent, action does not run and the
     * progress bar is stopped.
     */
    public void getHistory(Runnable action, boolean force)
    {
        final Date now = new Date();
        // reuse the cached history for up to 20 minutes unless forced
        if (mLastRequest != null && !force && (now.getTime() - mLastRequest.getTime()) <= 1200000L)
        {
            if (mCtx instanceof ProgressBarManager) {
                ((ProgressBarManager)mCtx).stopProgressBar();
            }
            if (action != null) {
                action.run();
            }
        }
        else
        {
            // Built before the connectivity check; when offline it is discarded unused.
            final GetHistoryCbk cbk = new OnGetHistoryCbkWrapper(mCtx, mAdapter, action);
            if (NetworkManager.isOnline(mCtx))
            {
                try
                {
                    NetworkManager.submitRequest(new GetHistory(mCtx), cbk, mCtx);
                }
                catch (Exception e)
                {
                    // When submission throws, the progress bar is not stopped here and the action
                    // does not run.
                    e.printStackTrace();
                }
            }
            else if (mCtx instanceof ProgressBarManager)
            {
                ((ProgressBarManager)mCtx).stopProgressBar();
            }
        }
    }
    
    /**
     * A non-static inner class, so a successful response updates the cache time of the manager
     * that sent the request.
     */
    private class OnGetHistoryCbkWrapper extends GetHistoryCbk 
    {
        
        private Runnable mAction;

        public OnGetHistoryCbkWrapper(Activity ctx, HistoryAdapter adapter, Runnable action)
        {
            super(ctx, adapter);
            mAction= action;
        }

        @Override
        protected void onSuccess(AnswerObject<JSONObject> answer)
        {
            // The timestamp is set on success only, before the adapter is refilled.
            mLastRequest = new Date();
            // The adapter is emptied first because addOrder appends, so a reload replaces the
            // orders instead of duplicating them.
            mAdapter.clear();
            super.onSuccess(answer);
            if (mAction != null) {
                mAction.run();
            }
        }
    }
    

}

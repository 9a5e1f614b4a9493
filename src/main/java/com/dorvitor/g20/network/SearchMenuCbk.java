/*
 * Handles the "search" answer for a product list. The "nodes" array is parsed into MenuNodes, and
 * the children of each node are flattened into the ProductListAdapter. The keyboard is then
 * hidden, and either the list layout or the hint text is shown; a popup appears when nothing was
 * found. The progress bar is stopped after the success and the failure paths alike. onError shows
 * a popup for two store errors that leads back to StoresListActivity, and returns false for any
 * other status.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.order.ProductListAdapter;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.MenuNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchMenuCbk extends RequestCallback
{
	/**
	 * Holds the top-level nodes of the last answer; the adapter holds their children, not these
	 * nodes.
	 */
	protected ArrayList<MenuNode> searchProduct;
	private ProductListAdapter adapter;
	private RelativeLayout listLayout;
	private FontTextView hintText;

    public SearchMenuCbk(Activity ctx,ProductListAdapter adapter, RelativeLayout list, FontTextView hintText)
    {
        super(ctx);
        this.adapter = adapter;
        this.listLayout = list;
        this.hintText = hintText;
    }

    @Override
    protected void onSuccess(AnswerObject<JSONObject> answer)
    {
        JSONObject data = answer.mData;
        // The adapter is cleared before parsing, so a parse failure leaves an empty adapter and
        // shows the corrupted-data popup without changing the visibility of the list or the hint.
        adapter.clear();
      
        ALog.d(this,"data menu is "+data.toString());
        
        /* READ JSON DATA */
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
			try {
				searchProduct = mapper.readValue(data.getJSONArray("nodes").toString(), new TypeReference<ArrayList<MenuNode>>() {});
				 
					 for(int i = 0;i < searchProduct.size();i++){
						// Only one level is flattened; for example, two nodes with 3 and 1
						// children give 4 rows, and any deeper descendants are not added.
						for(int j = 0 ; j< searchProduct.get(i).getChildren().size();j++){
							adapter.add(searchProduct.get(i).getChildren().get(j));
						}
						}
					 adapter.notifyDataSetChanged();
					 InputMethodManager imm = (InputMethodManager) this.mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
					    // Any view in the window can supply the token, so the list layout's token
					    // is used to close the keyboard.
					    imm.hideSoftInputFromWindow(listLayout.getWindowToken(), 0);
					 // The visibility switch depends on the adapter after the fill: rows show the
					 // list and hide the hint, and no rows show the hint plus a not-found popup.
					 if(!adapter.isEmpty()){
						 listLayout.setVisibility(View.VISIBLE);
						 this.hintText.setVisibility(View.GONE);
					 }else{
						 listLayout.setVisibility(View.GONE);
						 this.hintText.setVisibility(View.VISIBLE);
						 // A null listener means that dismissing the popup starts no further
						 // action.
						 Popup.popError(this.mCtx, this.mCtx.getString(R.string.search_no_product_found), null);
					 }
			} catch (Exception e) {
				Popup.popError(this.mCtx, this.mCtx.getString(R.string.err_corrupted_data), null);
			}

        if (mCtx instanceof ProgressBarManager)
        {
            ((ProgressBarManager) mCtx).stopProgressBar();
        }
       
    }

    @Override
    protected boolean onError(AnswerObject<JSONObject> answer)
    {
        

        if (mCtx instanceof ProgressBarManager)
        {
            ((ProgressBarManager) mCtx).stopProgressBar();
        }

        String msg = null;
        // Only the store-not-open and unknown-store statuses set msg.
        switch (answer.mStatus)
        {
            case Errno.ERR_GETMENU_STORE_NOT_OPEN:
                msg = mCtx.getString(R.string.err_store_not_opened);
                break;

            case Errno.ERR_GETMENU_UNKNOWN_STORE:
                msg = mCtx.getString(R.string.err_unknown_store);
                break;
        }
        // The other errors are left to the generic popups.
        if (msg == null)
            return false;

            // The store errors get this popup. Its OK returns to the stores list with a
            // left-to-right slide.
            Popup.popError(mCtx, msg,
                new DialogInterface.OnClickListener()
                {
                    // mCtx must be a BaseFragmentActivity here, or the cast throws when OK is
                    // pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        /* go back to the stores list */
                        StoresListActivity.callMe(((BaseFragmentActivity)mCtx), true, false);
                        // Called right after the stores list is started, so this slide animation
                        // applies to that transition.
                        mCtx.overridePendingTransition(
                                R.drawable.slide_enter_from_left,
                                R.drawable.slide_exit_to_right);
                    }
                });
        
        return true;
    }

}

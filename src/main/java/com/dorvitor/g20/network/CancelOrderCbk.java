/*
 * Handles a successful cancel answer by stopping any progress bar, clearing the session's waiting
 * order and deleting the pending order file, then tells the user that the order was cancelled.
 * After the user confirms, it restarts the progress bar and asks HistoryManager for the history,
 * and the callback passed with that request opens the home screen over a cleared stack. On error
 * it only stops the progress bar and returns false, which leaves the message to the default
 * handling.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

import java.io.IOException;

import org.json.JSONObject;

public class CancelOrderCbk extends RequestCallback
{
	public CancelOrderCbk(Activity ctx)
	{
		super(ctx);
	}
	
	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer)
	{
		if(mCtx instanceof ProgressBarManager)
		{
			((ProgressBarManager)mCtx).stopProgressBar();
		}
		
		// Cleared first, so the order is gone from memory even if deleting the file below throws.
		SessionManager.waitingOrder = null;
		
		// Remove pending order from file system
		try
		{
			Tools.deleteFile(mCtx, mCtx.getPackageName(), Order.PENDING_ORDER_FILE);
		}
		catch (IOException e)
		{
			// A failed deletion is only logged, and the success popup still shows.
			e.printStackTrace();
		}

		Popup.popInfo(mCtx, mCtx.getString(R.string.cancel_order_ok), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(mCtx instanceof ProgressBarManager)
				{
					((ProgressBarManager)mCtx).startProgressBar(0);
				}

				HistoryManager.getInstance(mCtx).getHistory(new Runnable() {
					
					@Override
					public void run()
					{
						Intent intent = new Intent(mCtx, HomeActivity.class);
						// CLEAR_TOP removes the activities above an existing home screen, so Back
						// does not lead to the cancelled order.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mCtx.startActivity(intent);
						
					}
				}, true);
			}
		});
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer)
	{
		if(mCtx instanceof ProgressBarManager)
		{
			((ProgressBarManager)mCtx).stopProgressBar();
		}
		

		return false;
	}
}

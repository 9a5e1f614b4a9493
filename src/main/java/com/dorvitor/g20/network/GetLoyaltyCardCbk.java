package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.G20Errno;
import com.dorvitor.g20.R;
import com.dorvitor.g20.tools.SessionManager;

import org.json.JSONObject;

/**
 * Shows the result of a loyalty card request. On success or on 34003, it records the store for the
 * current user and closes the screen.
 */
public class GetLoyaltyCardCbk extends RequestCallback
{
	public GetLoyaltyCardCbk(Activity ctx)
	{
		super(ctx);
	}
 
	@Override
	protected void onSuccess(AnswerObject<JSONObject> answer)
	{
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager)mCtx).stopProgressBar();
		String succesMsg = mCtx.getResources().getString(R.string.promo_create_card_pop_up_card_created);
		
		// The user flags are set only when the popup is dismissed, not when the answer arrives, so
		// they change together with closing the screen.
		Popup.popInfo(mCtx, succesMsg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Set the flags indicating that we created a loyalty card
				// request for this specific store
				SessionManager.curUser.loyalty_store_id = SessionManager.curOrder.getIdstore();
				SessionManager.curUser.requested_loyalty = 1;
				// Close this screen
				mCtx.finish();
				mCtx.overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
			}
		});
	}

	@Override
	protected boolean onError(AnswerObject<JSONObject> answer)
	{
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager)mCtx).stopProgressBar();
		// Start parsing the answer for error msg
		int err = answer.mStatus;
		final String unknownErr = mCtx.getString(R.string.promo_error_unknown);
		// Any status not listed below falls back to the generic unknown-error text.
		String errMsg = unknownErr;
		boolean popUp = false;
		
		switch (err)
		{		
		case G20Errno.MISSING_SESSION_ID: // No sid
			errMsg = mCtx.getString(R.string.promo_error_miss_sid);
			break;
			
		case G20Errno.INVALID_SESSION_ID: // Expired Session ID 
			errMsg = mCtx.getString(R.string.promo_error_expired_session);
			break;
			
		case G20Errno.ALREADY_CARD_REQUESTED: // User already has created a loyalty card request in the same store
			errMsg = mCtx.getString(R.string.promo_error_already_requested_card);
			// 34003 is the only status whose popup sets the loyalty flags and closes the screen.
			// 34005 and 34006 share one message.
			popUp = true;
			break;
			
		case G20Errno.ALREADY_HAD_CARD: // User already has a loyalty card
			errMsg = mCtx.getString(R.string.promo_error_already_has_card);
			break;
			
		case G20Errno.CANT_CREATE_REQUEST:
			errMsg = mCtx.getString(R.string.promo_error_could_not_create_request);
			break;
			
		case G20Errno.UNKNOWN_ERROR:
			errMsg = mCtx.getString(R.string.promo_error_could_not_create_request);
			break;
			
		default:
			errMsg = unknownErr;
			break;			
		}
		if (popUp)
			Popup.popError(mCtx, errMsg, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Set the flag indicating that the user already created a
					// loyalty card request
					SessionManager.curUser.loyalty_store_id = SessionManager.curOrder.getIdstore();
					SessionManager.curUser.requested_loyalty = 1;
					// Close this screen
					mCtx.finish();
					mCtx.overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
				}
			});
		else
			Popup.popError(mCtx, errMsg, null);
		// Always true, so every error status is treated as handled by this callback.
		return true;
	}

}

package com.dorvitor.g20.activities.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.DatePickerDialogManager;
import com.dorvitor.g20.G20Errno;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.stores.StoreManager;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.data.UserProfile;
import com.dorvitor.g20.network.CreateAccount;
import com.dorvitor.g20.network.PostCart;
import com.dorvitor.g20.network.PostCartCbk;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-step sign-up: the profile form, then a favorites fragment pushed into the same container.
 * The account is created only by sendAccountCreation.
 */
public class CreateAccountActivity extends BaseFragmentActivity implements DatePickerDialogManager
{
	/**
	 * Clears both static profiles so a new sign-up never starts from a previous account's data.
	 */
	public static void callMe(Context ctx, int callingActivityId)
	{
		AccountActivity.mEditingProfile = null;
		CreateAccountActivity.user = null;
		Intent it = new Intent(ctx, CreateAccountActivity.class);
		it.putExtra(CALLING_ACTIVITY, callingActivityId);
		ctx.startActivity(it);
	}

	@Override
	public int getActivityId() {
		return ActivitiesId.CREATEACCOUNT;
	}


	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		mProfile = (ProfileFormFragment) getSupportFragmentManager().findFragmentById(R.id.profile);
		mProfile.setCreationMode(true);
		mProfile.setButtonAction(new Runnable() { @Override public void run() {
			onNextClicked();
		}});

		mCallingActivity = getIntent().getIntExtra(CALLING_ACTIVITY, -1);
	}

	protected void onNextClicked()
	{
		// Blocks a second tap from pushing the favorites fragment twice. This method resets the
		// flag only when validation fails.
		if(!mAlreadyClicked) {
			mAlreadyClicked = true;
			StringBuilder errStr = new StringBuilder();
			if(mProfile.validateForm(errStr)) {
				// An existing profile is refilled rather than replaced, so favorites already
				// chosen survive going back to the form and forward again.
				if(user == null) {
					user = new UserProfile();
				}
				try {
					mProfile.fillUser(user);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				goToFavorites();
			}
			else {
				mAlreadyClicked = false;
				Popup.popError(this, errStr.toString(), null);
			}
		}
	}

	protected void goToFavorites()
	{
		// Created once and reused, so its state survives going back to the form.
		if(mFavFragment == null) {
			mFavFragment = new FavoritesFragment(this);
		}
		// The layout declares the form, whose view a replace would leave on screen and live: it is
		// hidden under the favorites instead, and Back shows it again.
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left,
						R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right)
				.hide(mProfile).add(R.id.content_container, mFavFragment).addToBackStack(null).commit();
	}

	protected void goToProfile()
	{
		// Undoes the push made in goToFavorites.
		getSupportFragmentManager().popBackStack();
	}

	@Override public void showDatePickerDialog() {
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && data != null) {
			int pos = data.getIntExtra("store_id", -1);
			Store s = StoreManager.getInstance(this).getStore(pos);

			// Same slot rules as the account screen: slot 1 replaces or sets the first favorite,
			// slot 2 replaces the second or is appended.
			int idx = mFavFragment.mCurIdx;
			if(idx == 1) {
				if(user.favorites_stores.size() > 0) {
					user.favorites_stores.remove(0);
				}
				user.favorites_stores.add(0,s);
			}
			else if(idx == 2) {
				if(user.favorites_stores.size() > 1) {
					user.favorites_stores.remove(1);
					user.favorites_stores.add(1,s);
				}
				else {
					user.favorites_stores.add(s);
				}
			}
		}
		mFavFragment.update();
	}

	private ProfileFormFragment mProfile;
	private FavoritesFragment mFavFragment;
	private int mCallingActivity;
	public boolean mAlreadyClicked;

	/**
	 * Static; it is reset by callMe and onDestroy, so it lasts for one sign-up.
	 */
	public static UserProfile user = null;

	public void sendAccountCreation()
	{
		try {
			startProgressBar(0);
			NetworkManager.submitRequest(new CreateAccount(CreateAccountActivity.this, user),
					new CreateAccountCbk(CreateAccountActivity.this), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		user = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.drawable.slide_enter_from_left,
				R.drawable.slide_exit_to_right);
	}

	////////////////////
	// CALLBACKS
	////////////////////
	private class CreateAccountCbk extends RequestCallback
	{
		public CreateAccountCbk(Activity ctx) {
			super(ctx);
		}

		@Override protected void onSuccess(AnswerObject<JSONObject> answer)
		{
			try {
				stopProgressBar();
				// Session expiry is set locally to 60 minutes after creation; an account created
				// at 10:15 expires at 11:15.
				SessionManager.sessionId = answer.mData.getString("sid");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 60);
				SessionManager.sessionIdExpirationDate = cal.getTime();
				SessionManager.curUser = user;
				Popup.popInfo(CreateAccountActivity.this, getString(R.string.creation_ok), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
				{
					// A caller id equal to this activity's own id posts the current order's cart.
					// Any other caller is sent to the account screen in place of this one.
					if(mCallingActivity == CreateAccountActivity.this.getActivityId()) {
						try {
							NetworkManager.submitRequest(new PostCart(mCtx, SessionManager.curOrder),
									new PostCartCbk(mCtx), mCtx);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						AccountActivity.callMe(mCtx);
						mCtx.finish();
					}
				}});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override protected boolean onError(AnswerObject<JSONObject> answer) {
			boolean errProcessed = true;
			stopProgressBar();
			if (answer.mStatus == Errno.ERR_ACCOUNT_CREATION) {
				Popup.popError(CreateAccountActivity.this, getString(R.string.creation_error), null);
			}
			else if (answer.mStatus == Errno.ERR_ACCOUNT_EXIST) {
				// The account already exists, so dismissing the popup returns to the form to
				// change details.
				Popup.popError(CreateAccountActivity.this, getString(R.string.creation_account_exists), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
				{
					goToProfile();
				}});
			} else if (answer.mStatus == G20Errno.ERR_CARD_INVALID) {
				Popup.popError(mCtx, mCtx.getString(R.string.err_invalid_loyalty_num), null);
			} else
				errProcessed = false;
			return errProcessed;
		}
	}
}

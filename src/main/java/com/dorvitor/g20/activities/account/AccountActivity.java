package com.dorvitor.g20.activities.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.ConnectivityReactor;
import com.dorvitor.android.http.ConnectivityReceiver;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.Login;
import com.dorvitor.android.platform.Logout;
import com.dorvitor.android.platform.RequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.DatePickerDialogManager;
import com.dorvitor.android.widgets.TabListener;
import com.dorvitor.g20.G20Errno;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.stores.StoreManager;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.data.UserProfile;
import com.dorvitor.g20.network.CheckPassword;
import com.dorvitor.g20.network.CheckPasswordCbk;
import com.dorvitor.g20.network.UpdateAccount;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.Helpers;
import com.dorvitor.g20.tools.SessionManager;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONObject;

/**
 * Account screen with a profile tab and a favorite-stores tab. It edits a copy of the session user
 * and updates tab state whenever connectivity changes.
 */
public class AccountActivity extends BaseFragmentActivity implements DatePickerDialogManager, ConnectivityReactor {

	public static void callMe(Context ctx) {
		Intent it = new Intent(ctx, AccountActivity.class);
		ctx.startActivity(it);
	}

	public static void callMe(Context ctx, boolean isPromo) {
		Intent it = new Intent(ctx, AccountActivity.class);
		it.putExtra("isPromo", isPromo);
		ctx.startActivity(it);
	}

	@Override
	public int getActivityId() {
		return ActivitiesId.ACCOUNT;
	}

	/**
	 * Static so the tab fragments and the callbacks share one working copy. It is copied into
	 * SessionManager.curUser only after the server accepts an update, and logout sets it to null.
	 */
	public static UserProfile mEditingProfile;

	private TabListener<FavoritesFragment> mFavoritesTabListener;
	private TabListener<ProfileFormFragment> mProfileTabListener;

	private ConnectivityReceiver mConnectivity;

	private boolean mNoConnectivity = false;

	protected void configAccordingToConnectivity(boolean noConnectivity) {
		ActionBar bar = getSupportActionBar();

		bar.getTabAt(0).setTag(!noConnectivity);

		bar.getTabAt(1).setTag(!noConnectivity);

		// The error popup appears only on a change from online to offline, so repeated offline
		// reports do not stack popups.
		if (mNoConnectivity != noConnectivity) {
			if (noConnectivity)
				Popup.popError(this, getString(R.string.err_no_connectivity), null);
		}

		// Must be stored after the comparison above, or the change of state could never be
		// detected.
		mNoConnectivity = noConnectivity;

		HistoryManager.getInstance(this).getAdapter().configAccordingToConnectivity(noConnectivity);
	}

	/**
	 * Validates the form, then takes one of three routes: a password check first, a direct update,
	 * or a login with the current password followed by the update.
	 */
	protected void onEditAccountClicked() {
		ProfileFormFragment profile = mProfileTabListener.getFragment();
		StringBuilder errStr = new StringBuilder();

		try {
			if (profile.validateForm(errStr)) {
				if (profile.isCheckPassword()) {
					ALog.i(this, "checking password in account activity");
					try {
						startProgressBar(0);
						profile.fillUser(mEditingProfile);
						NetworkManager.submitRequest(new CheckPassword(this, profile.getCurPassword()),
								new OnCheckPassword(this, profile.getCurPassword()), this);
					} catch (Exception e) {
						stopProgressBar();
					}
				} else {
					profile.fillUser(mEditingProfile);

					// In promotion mode the update is sent only with a loyalty card of at least 5
					// characters; "1234" shows the dialog, "12345" goes through. Outside promotion
					// the card is not checked here.
					if ((mEditingProfile.loyalty_card != null && mEditingProfile.loyalty_card.length() >= 5) || (!isPromotion)) {
						startProgressBar(0);
						// A null password in the edited profile means the password is unchanged,
						// so the update goes out directly. Otherwise the current password is first
						// verified by a login, and OnLoginVerified then sends the update.
						if (mEditingProfile.getPassword() == null) {
							NetworkManager.submitRequest(new UpdateAccount(this, mEditingProfile), new OnUpdateAccount(this), this);
						} else {
							NetworkManager.submitRequest(new Login(this, mEditingProfile.login, profile.getCurPassword(),
									SessionManager.sessionId), new OnLoginVerified(this), this);
						}
					} else {

						// "Oui" gives up the promotion and leaves the screen. "Non" only closes
						// the dialog so the card can be corrected.
						Popup.popYesNoDialog(this,
								getResources().getString(R.string.promo_error_loyalty_invalid_title),
								getResources().getString(R.string.promo_error_loyalty_invalid),
								"Oui",
								"Non",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										SessionManager.wantPromo = false;
										AccountActivity.this.finish();
										overridePendingTransition(R.drawable.slide_enter_from_left,
												R.drawable.slide_exit_to_right);

									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {}
								}).show();
					}
				}
			} else {
				Popup.popError(this, errStr.toString(), null);
			}
		} catch (ParseException e1) {
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		// Edits go to a copy, so abandoned changes never reach the session user.
		if (SessionManager.curUser != null) {
			mEditingProfile = new UserProfile(SessionManager.curUser);
			currentLogin = SessionManager.curUser.login;
		}
		// Promotion mode applies only when the caller asked for it and the user's loyalty status
		// is not already OK.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isPromo")) {
			isPromotion = getIntent().getExtras().getBoolean("isPromo") && !SessionManager.curUser.isLoyaltyOK();
		}

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mFavoritesTabListener = new TabListener<FavoritesFragment>(this, "favorites", FavoritesFragment.class, R.id.content_container) {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				super.onTabSelected(tab, ft);
				// The tab still switches when it is disabled; the popup is only a warning.
				if (!isTabEnabled(tab)) {
					Popup.popError(mActivity, getString(R.string.err_no_connectivity), null);
				}
			}
		};

		mProfileTabListener = new ProfileTabListener(this, "profile", ProfileFormFragment.class, R.id.content_container) {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				super.onTabSelected(tab, ft);
				if (!isTabEnabled(tab)) {
					Popup.popError(mActivity, getString(R.string.err_no_connectivity), null);
				}
			}
		};

		// The profile tab is added first, so it is tab 0 and favorites is tab 1, the indices used
		// by configAccordingToConnectivity.
		ActionBar.Tab tab = bar.newTab().setTabListener(mProfileTabListener);
		tab.setCustomView(Helpers.createTabLabel(this, R.string.profile_tab, 0));
		bar.addTab(tab);

		tab = bar.newTab().setTabListener(mFavoritesTabListener);
		tab.setCustomView(Helpers.createTabLabel(this, R.string.favorites_tab, 0));
		bar.addTab(tab);

		mConnectivity = new ConnectivityReceiver(this);

		if (isPromotion) {
			Popup.popInfo(this,
					getResources().getString(R.string.promo_popup_invite_user),
					getResources().getString(R.string.promo_popup_invite_user_title),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		}
	}

	private void registerReceivers() {
		registerReceiver(mConnectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void unregisterReceivers() {
		unregisterReceiver(mConnectivity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while resumed and unregistered in onPause. The state is
		// read right away because changes during the pause were not received.
		registerReceivers();
		configAccordingToConnectivity(!NetworkManager.isOnline(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceivers();
	}

	@Override
	public void showDatePickerDialog() {
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			int pos = data.getIntExtra("store_id", -1);
			Store s = StoreManager.getInstance(this).getStore(pos);

			FavoritesFragment frag = mFavoritesTabListener.getFragment();
			int idx = frag.mCurIdx;

			// mCurIdx is 1-based. Slot 1 replaces the first favorite, or becomes it if the list is
			// empty. Slot 2 replaces the second, or is appended when there are fewer than two, so
			// [A] becomes [A, S] and [] becomes [S]. Any other value leaves the list unchanged.
			if (idx == 1) {
				if (mEditingProfile.favorites_stores.size() > 0) {
					mEditingProfile.favorites_stores.remove(0);
				}
				mEditingProfile.favorites_stores.add(0, s);
			} else if (idx == 2) {
				if (mEditingProfile.favorites_stores.size() > 1) {
					mEditingProfile.favorites_stores.remove(1);
					mEditingProfile.favorites_stores.add(1, s);
				} else {
					mEditingProfile.favorites_stores.add(s);
				}
			}
			frag.update();

			try {
				// The new favorites go to the server at once. OnUpdateFavStores copies them into
				// the session user only on success.
				NetworkManager.submitRequest(new UpdateAccount(this, mEditingProfile), new OnUpdateFavStores(this), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateFavFragment() {
		mFavoritesTabListener.getFragment().update();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Listeners are bound again each time the menu is prepared, so the logout and info actions
		// always point at this activity.
		mToggleCartIcon.setAccountVisible();
		mToggleCartIcon.setInfoOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TOUActivity.callMe(AccountActivity.this);
			}
		});
		mToggleCartIcon.setLogoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startProgressBar(0);
				try {
					NetworkManager.submitRequest(new Logout(AccountActivity.this), new OnLogout(AccountActivity.this), AccountActivity.this);
				} catch (Exception e) {
				}
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
		case R.id.info_item:
			TOUActivity.callMe(this);
			break;
		case R.id.logout:
			try {
				startProgressBar(0);
				NetworkManager.submitRequest(new Logout(this), new OnLogout(this), this);
			} catch (Exception e) {
			}
			break;
		default:
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	////////////////////
	// CALLBACKS
	////////////////////
	private class ProfileTabListener extends TabListener<ProfileFormFragment> {
		public ProfileTabListener(Activity activity, String tag, Class<ProfileFormFragment> clz, int containerId) {
			super(activity, tag, clz, containerId);
		}

		@Override
		protected void instanciateFragment(FragmentTransaction ft) {
			super.instanciateFragment(ft);
			mFragment.setButtonAction(new Runnable() {
				@Override
				public void run() {
					onEditAccountClicked();
				}
			});
			mFragment.setCreationMode(false);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			super.onTabUnselected(tab, ft);
			if (mFragment != null)
				Tools.hideKeyboard(AccountActivity.this, mFragment.mEmail);
		}
	}

	/**
	 * Extends the favorites callback, so a success also stops the progress bar and commits the
	 * profile to the session user before the confirmation appears.
	 */
	private class OnUpdateAccount extends OnUpdateFavStores {
		public OnUpdateAccount(Activity ctx) {
			super(ctx);
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			super.onSuccess(answer);
			if (!isPromotion) {
				Popup.popInfo(AccountActivity.this, getString(R.string.edition_account_ok), null);
			} else {
				// In promotion mode, dismissing the confirmation also closes the screen.
				Popup.popInfo(AccountActivity.this,
						getString(R.string.edition_account_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								AccountActivity.this.finish();
								overridePendingTransition(R.drawable.slide_enter_from_left,
										R.drawable.slide_exit_to_right);

							}
						});
			}
		}

		@Override
		protected boolean onError(AnswerObject<JSONObject> answer) {
			// The parent's status is checked first; the statuses here are handled only when the
			// parent left the error unprocessed.
			boolean errProcessed = super.onError(answer);
			if (!errProcessed) {
				if (answer.mStatus == Errno.ERR_NO_CONNECTIVITY) {
					Popup.popError(mCtx, mCtx.getString(R.string.err_no_connectivity), null);
					configAccordingToConnectivity(true);
					errProcessed = true;
				} else if (answer.mStatus == G20Errno.ERR_CARD_INVALID) {
					Popup.popError(mCtx, mCtx.getString(R.string.err_invalid_loyalty_num), null);
					errProcessed = true;
				}
			}
			return errProcessed;
		}
	}

	private class OnUpdateFavStores extends RequestCallback {
		public OnUpdateFavStores(Activity ctx) {
			super(ctx);
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			stopProgressBar();
			SessionManager.curUser.updateWith(mEditingProfile);
		}

		@Override
		protected boolean onError(AnswerObject<JSONObject> answer) {
			stopProgressBar();
			boolean errProcessed = false;
			// Only this status gets its own message; every other error is returned as unprocessed.
			if (answer.mStatus == Errno.ERR_ACCOUNT_EXIST) {
				Popup.popError(AccountActivity.this, getString(R.string.creation_account_exists), null);
				errProcessed = true;
			}
			return errProcessed;
		}
	}

	private class OnCheckPassword extends CheckPasswordCbk {
		String mPass;

		public OnCheckPassword(Activity ctx, String currPassword) {
			// isPromotion is read when the callback is built, after onCreate has set it.
			super(ctx, isPromotion);
			mPass = currPassword;
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			super.onSuccess(answer);

			ProfileFormFragment profile = mProfileTabListener.getFragment();

			try {
				// Same branching as the password-free path in onEditAccountClicked, using the
				// password captured when the check was started.
				if (mEditingProfile.getPassword() == null) {
					NetworkManager.submitRequest(new UpdateAccount(mCtx, mEditingProfile), new OnUpdateAccount(mCtx), mCtx);
				} else {
					NetworkManager.submitRequest(new Login(mCtx, SessionManager.curUser.login, mPass, SessionManager.sessionId), new OnLoginVerified(mCtx), mCtx);
				}
			} catch (Exception e) {
			}
		}
	}

	private class OnLoginVerified extends RequestCallback {
		public OnLoginVerified(Activity ctx) {
			super(ctx);
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			stopProgressBar();
			try {
				NetworkManager.submitRequest(new UpdateAccount(mCtx, mEditingProfile), new OnUpdateAccount(mCtx), mCtx);
			} catch (Exception e) {
			}
		}

		@Override
		protected boolean onError(AnswerObject<JSONObject> answer) {
			// Statuses not listed below return false and are left unprocessed.
			boolean errProcessed = true;
			stopProgressBar();

			if (answer.mStatus == Errno.ERR_LOGIN_PWD_MISMATCH) {
				Popup.popError(mCtx, mCtx.getString(R.string.err_cur_login_mismatch), null);
			} else if (answer.mStatus == Errno.ERR_NO_CONNECTIVITY) {
				configAccordingToConnectivity(true);
			} else {
				errProcessed = false;
			}
			return errProcessed;
		}

	}

	private class OnLogout extends RequestCallback {
		public OnLogout(Activity ctx) {
			super(ctx);
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			stopProgressBar();
			// Clears every session field, the auth token and the saved pending order before
			// closing, so nothing from this login remains.
			SessionManager.sessionId = null;
			SessionManager.sessionIdExpirationDate = null;
			SessionManager.curUser = null;
			mEditingProfile = null;
			HistoryManager.getInstance(AccountActivity.this).getAdapter().clear();
			Tools.clearAuthToken(AccountActivity.this);
			SessionManager.waitingOrder = null;

			try {
				Tools.deleteFile(mCtx, mCtx.getPackageName(), Order.PENDING_ORDER_FILE);
			} catch (IOException e) {
				e.printStackTrace();
			}

			AccountActivity.this.finish();
		}

		@Override
		protected boolean onError(AnswerObject<JSONObject> answer) {
			stopProgressBar();
			return false;
		}
	}

	@Override
	public void onConnectivityLost() {
		configAccordingToConnectivity(true);
	}

	@Override
	public void onConnectivityOk() {
		configAccordingToConnectivity(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.drawable.slide_enter_from_left,
				R.drawable.slide_exit_to_right);
		// Leaving with back discards SessionManager.promoAddRun.
		SessionManager.promoAddRun = null;
	}

	////////////////////
	// DATA
	////////////////////

	private boolean	isPromotion	= false;
	private String	currentLogin;

	public boolean isPromotion() {
		return isPromotion;
	}

}

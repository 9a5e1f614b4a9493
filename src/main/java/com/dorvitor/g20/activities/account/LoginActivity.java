/*
 * Runs the sign-in screen. It checks the e-mail and password, hashes the password with Tools.md5,
 * sends a Login request through NetworkManager, and OnLogin then decides where to go based on
 * which screen opened this one. That screen's ActivitiesId comes from the CALLING_ACTIVITY extra
 * set by callMe, and it also controls the header styling and the back behaviour. State is shared
 * through static SessionManager fields (curUser, curOrder, waitingOrder, curStoreID, categories)
 * and through the "login" preference, which connectClicked writes and onResume reads back.
 */
package com.dorvitor.g20.activities.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.ImageDownloader;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.Login;
import com.dorvitor.android.platform.ResetPassword;
import com.dorvitor.android.platform.ResetPasswordCbk;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.tools.Typefaces;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.order.NodeFragment;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.data.CategoryInfo;
import com.dorvitor.g20.network.CancelOrder;
import com.dorvitor.g20.network.CancelOrderCbk;
import com.dorvitor.g20.network.LoginCbk;
import com.dorvitor.g20.network.PostCart;
import com.dorvitor.g20.network.PostCartCbk;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class LoginActivity extends BaseFragmentActivity implements ProgressBarManager {

	/**
	 * ActivitiesId of the launching screen, or -1 when the extra is missing; every routing
	 * decision in this class compares against it.
	 */
	private int		mCallingActivity;
	private EditText	mLoginId;
	private EditText	mPwd;
	private CheckBox	mStayCo;
	private LinearLayout	mBtnCont;
	/**
	 * Header colour string, set only when opened from favorites: "#" plus the category's rgb
	 * value.
	 */
	private String		color;
	private CrossFadeImageView	imgCat;

	public int getActivityId() { return ActivitiesId.LOGIN; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mLoginId = (EditText)findViewById(R.id.login_id);
		mPwd = (EditText)findViewById(R.id.login_pwd);
		mStayCo = (CheckBox)findViewById(R.id.stay_connected_btn);
		mStayCo.setChecked(true);
		mCallingActivity = getIntent().getIntExtra(CALLING_ACTIVITY, -1);

		mBtnCont = (LinearLayout)findViewById(R.id.buttons_cont);
		// Posted to the container's queue so the margin change runs once the view is attached,
		// rather than during onCreate.
		mBtnCont.post(new Runnable() {
			public void run() {
				positionButtons();
			}
		});

		RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.store_header);
		FontTextView headerText = (FontTextView)findViewById(R.id.header_title);
		this.imgCat = (CrossFadeImageView)this.findViewById(R.id.catImg);

		if (mCallingActivity == ActivitiesId.FAVORITE) {
			// Categories are keyed by the id as a string. A stored rgb such as "FF8800" becomes
			// "#FF8800", the form Color.parseColor accepts.
			this.color = "#"+SessionManager.categories.getCategories().get(String.valueOf(SessionManager.currentId)).getRgbcolor();
			headerLayout.setBackgroundColor(Color.parseColor(this.color));
			headerText.setText(getResources().getString(R.string.favorite_title));
			// -1 selects the favorites icon instead of a category image.
			getCategoryIcon(-1, this.imgCat);
		} else {
			headerLayout.setBackgroundColor(getResources().getColor(R.color.bg_green));
			headerText.setText(getResources().getString(R.string.login_header));
			this.imgCat.setVisibility(View.GONE);
		}

		initButtonsAction();
		// Makes sure no progress indicator is showing when the screen first opens.
		stopProgressBar();
	}

	public void onBackPressed() {
		// Coming from favorites, back reopens the ordering screen for the current store instead of
		// simply returning.
		if (mCallingActivity == ActivitiesId.FAVORITE) {
			ALog.i(this, "call on back pressed");
			OrderingActivity.callMe(this, SessionManager.curStoreID, false, false);
			finish();
		} else {
			// Leaving normally drops any pending promo action held in the session.
			SessionManager.promoAddRun = null;
			super.onBackPressed();
		}
		super.onBackPressed();
		
		overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
	}

	/**
	 * Move buttons up a little on small screens
	 */
	protected void positionButtons() {
		// On screens shorter than 480 px, the container's top margin shrinks by 10 px; for
		// example, 400 px high with a top margin of 20 gives 10.
		if (Tools.getScreenResolution(this).heightPixels < 480) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mBtnCont.getLayoutParams();
			param.setMargins(param.leftMargin, param.topMargin - 10, param.rightMargin, param.bottomMargin);
			mBtnCont.setLayoutParams(param);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A user already stored in the session means the login step is not needed, so the screen
		// closes itself.
		if (SessionManager.curUser != null) // already connected
			finish();
		
		// Put the last entered login by default in input field
		String login = DBSharedPreferences.getInstance(this).getString("login", "");
		// Uses the same "login" key that connectClicked writes, so the field is pre-filled with
		// the last address that was submitted.
		mLoginId.setText(login);
	}

	/**
	 * Connect btn clicked
	 */
	private void connectClicked() {
		if (validateForm()) {
			startProgressBar(0);
			String login = mLoginId.getText().toString().toLowerCase().trim();
			String md5pwd = Tools.md5(mPwd.getText().toString().trim());
			// Cleared right after reading so the typed password does not stay in the view.
			mPwd.setText(""); // clear password field
			// The "stay connected" box controls both token generation here and the flag sent with
			// the Login request.
			if (mStayCo.isChecked())
				Tools.genAuthToken(this, login, md5pwd);

			// Save latest entered login
			DBSharedPreferences.getInstance(this).putString("login", mLoginId.getText().toString().toLowerCase().trim());

			try {
				NetworkManager.submitRequest(new Login(this, login, md5pwd, mStayCo.isChecked()), new OnLogin(this), this);
			} catch (Exception e) {	e.printStackTrace(); }
		} else {
			// Reached when the login is not a valid e-mail or the password is blank.
			Popup.popError(this, getString(R.string.err_login_inputs_invalid), null);
		}
	}

	/**
	 * Callback for successful login answer
	 */
	private class OnLogin extends LoginCbk {

		public OnLogin(Activity ctx) {
			super(ctx, false);
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			// The LoginCbk base processes the answer first; the branches below then pick the next
			// screen.
			super.onSuccess(answer);
			
			SessionManager.wantPromo = true;
			
			// Ordering and order-details keep the progress bar running while a follow-up request
			// (posting the cart or cancelling the waiting order) goes out. Favorites, promo and
			// the default case stop it before opening the next screen.
			if (mCallingActivity == ActivitiesId.ORDERING) { // we have the current order to post
				try {
					NetworkManager.submitRequest(new PostCart(mCtx, SessionManager.curOrder), new PostCartCbk(mCtx), mCtx);
				} catch(Exception e) { e.printStackTrace(); }
			} else if (mCallingActivity == ActivitiesId.ORDERDETAILS) { // waitingOrder to cancel
				try {
					LoginActivity.this.startProgressBar(0);
					NetworkManager.submitRequest(new CancelOrder(LoginActivity.this, SessionManager.waitingOrder), new CancelOrderCbk(LoginActivity.this), LoginActivity.this);
				} catch (Exception e) { }
			} else if (mCallingActivity == ActivitiesId.FAVORITE) {
				LoginActivity.this.stopProgressBar();
				OrderingActivity.callMe(mCtx, SessionManager.curStoreID, false, true);
			} else if (mCallingActivity == ActivitiesId.PROMO) {
				LoginActivity.this.stopProgressBar();
				// For promo, a user whose loyalty is already active just goes back; otherwise the
				// account screen opens in its loyalty-activation mode.
				if (SessionManager.curUser.isLoyaltyOK()) {
					LoginActivity.this.finish();
					LoginActivity.this.overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
				} else { // need to activate loyalty
					AccountActivity.callMe(mCtx, true); 
					LoginActivity.this.overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
				}
			} else {
				LoginActivity.this.stopProgressBar();
				AccountActivity.callMe(mCtx);
			}
			// Every branch ends here, so the login screen never stays on the back stack after a
			// successful login.
			LoginActivity.this.finish();
		}
	}

	private boolean validateForm() {
		boolean valid = true;
		// Short-circuits: the password is only checked when the login passes Tools.isEmailValid.
		valid = valid && Tools.isEmailValid(mLoginId.getText().toString().trim());
		valid = valid && mPwd.getText().toString().trim().length() > 0;

		return valid;
	}

	private void createAccountClicked() {
		// Forwards the original caller id so account creation can route the same way a login
		// would.
		CreateAccountActivity.callMe(this, mCallingActivity);
		overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
	}

	private void lostPasswordClicked() {
		final String login = mLoginId.getText().toString().toLowerCase().trim();
		// A login that is only whitespace trims to empty and shows an error instead of the
		// confirmation dialog.
		if (login.length() == 0)
			Popup.popError(this, getString(R.string.err_login_empty), null);
		else
			Popup.popYesNoDialog(this, R.string.reset_pwd_ask, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					try {
						startProgressBar(0);
						NetworkManager.submitRequest(new ResetPassword(LoginActivity.this, login), new ResetPasswordCbk(LoginActivity.this), LoginActivity.this);
					} catch (Exception e) { }
				}
			}).show();
	}

	/**
	 * Init click actions for buttons
	 */
	private void initButtonsAction() {
		FontTextView btn = (FontTextView)findViewById(R.id.connect_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { connectClicked(); }
		});
		btn = (FontTextView)findViewById(R.id.create_account_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { createAccountClicked(); }
		});
		btn = (FontTextView)findViewById(R.id.lost_password_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { lostPasswordClicked(); }
		});

		Typeface tf = null;
		try {
			// By now btn refers to the lost-password button, so only that button gets this font.
			// If loading fails, tf stays null and Android falls back to the default typeface.
			tf = Typefaces.get(this, "Omnes_Medium.otf");
		} catch (Exception e) { ALog.e(this, "Could not get typeface: "+e.getMessage()); }
		btn.setTypeface(tf);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// mToggleCartIcon comes from the base activity; here it shows the login state and its info
		// control opens the terms screen.
		mToggleCartIcon.setLoginVisible();
		mToggleCartIcon.setInfoOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { TOUActivity.callMe(LoginActivity.this); }
		});
		return true;
	}

	// Handle menuitem clicks
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch(item.getItemId()) {
		// The info menu item opens the same terms screen as the toolbar info control.
		case R.id.info_item: TOUActivity.callMe(this); break;
		default: ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Call to open Activity
	 * @param mCtx the calling Activity
	 */
	public static void callMe(Context mCtx) {
		Intent intent = new Intent(mCtx, LoginActivity.class);
		// The caller must be a BaseFragmentActivity, because its getActivityId value becomes the
		// CALLING_ACTIVITY extra that drives routing here.
		intent.putExtra(CALLING_ACTIVITY, ((BaseFragmentActivity)mCtx).getActivityId());
		mCtx.startActivity(intent);
	}

	public void getCategoryIcon(final int id, CrossFadeImageView imageview) {
		String url = "";
		// The URL is built as image base URL + "i_" + file name; e.g. imagename "pizza.png" gives
		// base + "i_pizza.png", and -1 uses the fixed "i_favoris.png".
		if (id != -1) {
			CategoryInfo cat = SessionManager.categories.getCategories().get(String.valueOf(id));
			url = SessionManager.categories.getUrls().getImgUrl(0)+"i_"+cat.getImagename();
		} else {
			url = SessionManager.categories.getUrls().getImgUrl(0)+"i_favoris.png";
		}
		
		try {
			// The download runs through ImageDownloader under the "Categorie_img_little" name, and
			// NodeFragment.GetImageListCbk puts the result into the given view.
			ImageDownloader.getImage(this, url, "Categorie_img_little", true, new NodeFragment.GetImageListCbk(this, imageview, 0));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Abstract base for action-bar screens. It installs a custom title view whose button opens the
 * home screen, and a cart menu widget whose clicks open ordering or home. It implements
 * ProgressBarManager with one reused ProgressDialog. A static count of live activities in
 * Tools.NB_ACTIVE_ACTIVITY goes up in onCreate and down in onDestroy; when it reaches zero,
 * Tools.cleanDirIfTooOld runs on the package-named directory. Subclasses supply getActivityId and
 * may override setupActionBar, which runs on every resume.
 */
package com.dorvitor.g20.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.tools.CartToggleButton;
import com.dorvitor.g20.tools.SessionManager;

public abstract class BaseFragmentActivity extends ActionBarActivity implements ProgressBarManager {
	private ImageButton mTitleBtn;
	protected CartToggleButton mToggleCartIcon;
	protected MenuItem mToggleCartItem;
	private ProgressDialog mProgressDialog;
	
	public static final String CALLING_ACTIVITY = "calling-activity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments get their host and data from their constructors, so each screen builds
		// them again in onCreate: none is restored by class name after a rotation.
		super.onCreate(null); 
		
		// Balanced by the decrement in onDestroy. The counter is static and shared with
		// BaseMapActivity, so it spans screens of both kinds.
		Tools.NB_ACTIVE_ACTIVITY++;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);	
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);		
		LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout params come from the setCustomView call below.
		View titleView = inflator.inflate(R.layout.actionbar_title, null);
		// Its own width: the cart widget, measured first, takes the whole bar and would leave none.
		titleView.measure(0, 0);
		getSupportActionBar().setCustomView(titleView, new ActionBar.LayoutParams(titleView.getMeasuredWidth(), ActionBar.LayoutParams.MATCH_PARENT));
		
		mTitleBtn = (ImageButton)titleView.findViewById(R.id.title_btn);		
		mTitleBtn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				HomeActivity.callMe(BaseFragmentActivity.this);
			}
		});
		
		//---- If the device screen has a low resolution (so, old) then ask the UI to be as small as possible
		if(Tools.getScreenResolution(this).heightPixels <= 480) {
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
			);
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setupActionBar();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing before the window goes away. This does nothing if no
		// dialog was ever shown.
		stopProgressBar();
		
		Tools.NB_ACTIVE_ACTIVITY--;
		
		// Clamped so the shared count never drops below zero.
		if(Tools.NB_ACTIVE_ACTIVITY < 0) {
			Tools.NB_ACTIVE_ACTIVITY = 0;
		}

		// Cleanup runs only when the last counted activity is destroyed, that is, when the count
		// goes from 1 to 0.
		if(Tools.NB_ACTIVE_ACTIVITY == 0) {
			Tools.cleanDirIfTooOld(this, getPackageName());
		}

		// Clean all the drawable
		Tools.cleanDrawables(findViewById(android.R.id.content));
	}

	//----------
	// Menu Bar
	//----------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		// The home item finishes this screen, returning to the activity below it, and reports the
		// item as handled.
		case android.R.id.home:
			finish();
			
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.cart_menu, menu);

		mToggleCartItem = menu.findItem(R.id.toggle_cart);
		// The cart item's action view must be a CartToggleButton, or this cast throws.
		mToggleCartIcon = (CartToggleButton) MenuItemCompat.getActionView(mToggleCartItem);
		mToggleCartIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View pView) {
				cartClicked();
			}
		});
		// A second listener on the same widget, for its return control, opens the home screen
		// instead of ordering.
		mToggleCartIcon.setReturnOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HomeActivity.callMe(BaseFragmentActivity.this);
			}
		});
		
		return true;
	}
		
	protected void cartClicked() {
		// Opens ordering for the store currently held in SessionManager.curStoreID.
		OrderingActivity.callMe(this, SessionManager.curStoreID, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the cart widget is hidden again every time. It
		// relies on onCreateOptionsMenu having already set mToggleCartIcon.
		mToggleCartIcon.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	//----------------------------
	// ProgressBarManager methods
	//----------------------------
	@Override
	public void startProgressBar(int pTitleId) {
		// Zero means no title was given, so the generic loading string is shown.
		if(pTitleId == 0) pTitleId = R.string.loading;
		// One dialog is kept and reused: the first call creates and shows it, and later calls only
		// change its message and show it again.
		if(mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, getString(pTitleId));
		}
		else {
			mProgressDialog.setMessage(getString(pTitleId));
			mProgressDialog.show();
		}
	}

	@Override
	public void stopProgressBar() {
		if(mProgressDialog != null) {
			// dismiss keeps the object, so the next startProgressBar reuses it.
			mProgressDialog.dismiss();
		}
	}
	
	//----------------------------------
	// Methods to be overriden
	//----------------------------------
	
	public abstract int getActivityId();
	
	protected void setupActionBar() {
		// A zero logo id means none was chosen, so a transparent shape fills the logo slot; any
		// other value leaves the logo as it is.
		if(SessionManager.currentLogo == 0) getSupportActionBar().setLogo(R.drawable.transparent_shape);
	}
	
	/**
	 * Does nothing here; the title only changes in subclasses that override it.
	 */
	protected void setActionBarTitle(String pData){
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}

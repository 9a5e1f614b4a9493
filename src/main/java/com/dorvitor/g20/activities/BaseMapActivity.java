/*
 * Abstract base for map screens. It shares BaseFragmentActivity's action-bar title button, its
 * fullscreen rule for screens 480 pixels high or less, and its live-activity counting, but has no
 * cart menu or progress dialog. Unlike that class, it passes the saved state on to super.onCreate.
 * Subclasses supply getActivityId and may override setupActionBar, which runs on every resume.
 */
package com.dorvitor.g20.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dorvitor.android.tools.Tools;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.tools.SessionManager;

public abstract class BaseMapActivity extends ActionBarActivity {
	private ImageButton mTitleBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// This is the same static counter that BaseFragmentActivity uses, so the cleanup below
		// waits until screens of both kinds are gone.
		Tools.NB_ACTIVE_ACTIVITY++;

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);	
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);		
		LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View titleView = inflator.inflate(R.layout.actionbar_title, null);
		// Its own width: the cart widget, measured first, takes the whole bar and would leave none.
		titleView.measure(0, 0);
		getSupportActionBar().setCustomView(titleView, new ActionBar.LayoutParams(titleView.getMeasuredWidth(), ActionBar.LayoutParams.MATCH_PARENT));
		
		mTitleBtn = (ImageButton)titleView.findViewById(R.id.title_btn);		
		mTitleBtn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				HomeActivity.callMe(BaseMapActivity.this);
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
		
		Tools.NB_ACTIVE_ACTIVITY--;
		
		// Clamped so the shared count never drops below zero.
		if(Tools.NB_ACTIVE_ACTIVITY < 0) {
			Tools.NB_ACTIVE_ACTIVITY = 0;
		}

		// Cleanup runs only when this was the last counted activity.
		if(Tools.NB_ACTIVE_ACTIVITY == 0) {
			Tools.cleanDirIfTooOld(this, getPackageName());
		}
		
		// Clean all the drawable
		Tools.cleanDrawables(findViewById(android.R.id.content));
	}

	//----------------------------------
	// Methods to be overriden
	//----------------------------------
	protected void setupActionBar() {
		// A zero logo id means none was chosen, so a transparent shape fills the logo slot.
		if(SessionManager.currentLogo == 0) getSupportActionBar().setLogo(R.drawable.transparent_shape);
	}
	
	protected void setActionBarTitle(String pData){
	}
	
	protected abstract int getActivityId();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		// The home item finishes this screen, and other items go to the superclass.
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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}

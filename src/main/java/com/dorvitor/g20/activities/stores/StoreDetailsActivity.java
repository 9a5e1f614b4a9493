/*
 * Displays one store's details (name, address, distance, schedules, phone, service icons and a
 * map) and routes taps to calling, directions, the full map and ordering. The store is picked in
 * onCreate either by list row or by id from the shared StoreManager adapter. It is kept as
 * mCurStore, with its id in mCurID and its row in mCurPos, and only the id survives a state save.
 * onResume refills the views, shows or hides the web order parts by store status, starts the map
 * download and refreshes the cart menu. Ordering checks the session's current order first, so a
 * cart from another store is only dropped after the user agrees.
 */
package com.dorvitor.g20.activities.stores;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.ImageDownloader;
import com.dorvitor.android.platform.GetImageCbk;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.BitmapManager;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.CrossFadeImageButton;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.TransitioningImage;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.CartToggleButton;
import com.dorvitor.g20.tools.SessionManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class StoreDetailsActivity extends BaseFragmentActivity {
	/**
	 * Saved-state key for mCurID; intents carry the store under STORE_POS instead.
	 */
	public static final String STORE_ID = "store_id";
	/**
	 * Intent extra holding either a list row or a store id, depending on the boolean "is_id" extra
	 * read in onCreate.
	 */
	public static final String STORE_POS = "store_position";
	/**
	 * Cache names handed to ImageDownloader: this one for service icons, the next one for store
	 * map images.
	 */
	public static final String STORE_SERVICES = "Service List";
	public static final String STORE_MAP_CACHE = "Store_maps";
	private Store mCurStore;
	private FontTextView mStoreNameLbl,
	mStoreAddress, mStoreDistance, mScheduleText, mScheduleTitle, mScheduleWOText, mScheduleWOTitle, mPhoneNum, mNewOrderBtn, mDirectionBtn;
	private ImageButton mCallBtn;
	private LinearLayout mServiceList;
	private CrossFadeImageButton mMapImg;
	private CrossFadeImageView mPinImg;
	/**
	 * Store id and list row, both -1 until onCreate resolves a store; mCurPos is what the map
	 * screen receives, while mCurID is what ordering and saved state use.
	 */
	private int mCurID = -1;
	private int mCurPos = -1;
	
	/**
	 * Opens the details for the store at list row pos of the StoreManager adapter.
	 */
	public static void callMe(Context ctx, int pos){
		Intent i = new Intent(ctx, StoreDetailsActivity.class);
		i.putExtra(STORE_POS, pos);
		ctx.startActivity(i);
	}
	
	/**
	 * When isID is true, id is looked up as a store id, otherwise as a row, although both travel
	 * in the same STORE_POS extra.
	 */
	public static void callMe(Context ctx, int id, boolean isID){
		Intent i = new Intent(ctx, StoreDetailsActivity.class);
		i.putExtra(STORE_POS, id);
		i.putExtra("is_id", isID);
		ctx.startActivity(i);
	}
	
	@Override
	public int getActivityId() {
		return ActivitiesId.STOREDETAILS;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cart_menu, menu);
		
		// The cart action view is a CartToggleButton: a tap opens ordering for the session's
		// store, and its return listener goes back to the home screen.
		mToggleCartItem = menu.findItem(R.id.toggle_cart);
		mToggleCartIcon = (CartToggleButton) MenuItemCompat.getActionView(mToggleCartItem);
		mToggleCartIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cartClicked();
			}
		});
		
		mToggleCartIcon.setReturnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeActivity.callMe(StoreDetailsActivity.this);
			}
		});
		// Shows the product count right away if an order already exists.
		updateBadge();
		return true;
	}

	@Override
	protected void cartClicked() {
		// Uses SessionManager.curStoreID rather than mCurID, so the cart opened can belong to a
		// store other than the one shown.
		OrderingActivity.callMe(this, SessionManager.curStoreID, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the cart icon whenever no order exists; onResume calls
		// supportInvalidateOptionsMenu so this runs again each time the screen comes back.
		mToggleCartIcon.setVisible(SessionManager.curOrder != null);
		return true;
	}
	
	public void updateBadge(){
		// Skips when the menu is not built yet or there is no order; the badge text is the order's
		// product count.
		if (mToggleCartIcon != null && SessionManager.curOrder != null) {
			mToggleCartIcon.setText(String.valueOf(SessionManager.curOrder.getNbProducts()));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurPos = getIntent().getIntExtra(STORE_POS, -1);
		boolean hasID = getIntent().getBooleanExtra("is_id", false);
		
		// -1 means the extra was missing; no layout is set, and the fillViews call in onResume
		// then finishes the activity because mCurStore is still null.
		if (mCurPos == -1) {
			Popup.popError(this, getString(R.string.err_corrupted_data), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			if(!hasID){
				mCurStore = StoreManager.getInstance(this).getStore(mCurPos);
				// The row must exist in the adapter, since its id is read right away.
				mCurID = mCurStore.id;
			}else{
				mCurStore = StoreManager.getInstance(this).getStoreById(mCurPos);
				mCurID = mCurPos;
				// The map reads a list row, not an id: mCurPos becomes the row showing this store.
				for (mCurPos = StoreManager.getInstance(this).getAdapter().getCount() - 1; mCurPos > 0 && StoreManager.getInstance(this).getStore(mCurPos).id != mCurID; mCurPos--);
			}
			
			// Views must be inflated before initReferences looks them up and initButtonActions
			// wires them.
			setContentView(R.layout.activity_store_details);
			initReferences();
			initButtonActions();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ALog.i(this, "mCurID value is " + mCurID);
		// fillViews finishes the activity when no store was found, and the web order and map steps
		// are skipped in that case.
		fillViews();
		if (mCurStore != null) {
			configureWeborder();
			fetchMapImg();
		}
		// Re-runs onPrepareOptionsMenu so the cart icon follows the current session order.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved; onRestoreInstanceState looks the store up again by it.
		outState.putInt(STORE_ID, mCurID);
		ALog.i(this, "mCurPos value is " + mCurID);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCurID = savedInstanceState.getInt(STORE_ID);
		// Runs between onStart and onResume, so fillViews uses this store; the lookup needs the
		// singleton to still hold its adapter, and mCurPos is not restored.
		mCurStore = StoreManager.getInstance(this).getStoreById(mCurID);
	}
	
	/**
	 * Copies mCurStore into the views and hides rows with nothing to show; with no store it
	 * finishes the activity instead.
	 */
	private void fillViews(){
		Store s = mCurStore;
		if(s != null){
			mStoreNameLbl.setText(s.name);
			StringBuilder address = new StringBuilder(s.address);
			address.append('\n').append(s.zip).append(' ').append(s.city);
			mStoreAddress.setText(address);
			mStoreDistance.setText(s.getFormattedDistance(this));
			String sch = s.getScheculefromArraySchedule(s.schedules);
			// An empty opening schedule hides both its text and its title.
			int visibility = sch.length() == 0 ? View.GONE : View.VISIBLE;
			mScheduleText.setText(sch);
			mScheduleText.setVisibility(visibility);
			mScheduleTitle.setVisibility(visibility);
			String phone = s.getFormattedPhone();
			mPhoneNum.setText(phone);
			// A null or empty phone hides both the number and the call button, so no call can
			// start without a number.
			visibility = phone != null && phone.length() > 0 ? View.VISIBLE : View.GONE;
			mPhoneNum.setVisibility(visibility);
			mCallBtn.setVisibility(visibility);
			
			mScheduleWOText.setText(s.getScheculefromArraySchedule(s.wosschedules));
			// Cleared first so each resume rebuilds the icons instead of appending to the previous
			// ones.
			mServiceList.removeAllViews();
			ALog.d(this, "services size : " + s.services.size());
			if (s.services.size() > 0) { 
				try {
					// One icon per service id the store offers, fetched from the adapter's base URL
					for (int i = 1 ; i <= StoreManager.getInstance(StoreDetailsActivity.this).getAdapter().getNumberService(); i++){
						// Service ids run from 1 to the adapter's service count and are matched as
						// strings: id 3 matches "3" in s.services and fetches the base URL
						// followed by "3.png".
						if(s.services.contains(String.valueOf(i))){
							ImageView serviceImg = new ImageView(StoreDetailsActivity.this);
							// The view is added to mServiceList only in the callback, so a failed
							// download leaves no empty slot.
							ImageDownloader.getImage(StoreDetailsActivity.this, StoreManager.getInstance(StoreDetailsActivity.this).getAdapter().getBaseURL()+i+".png" , STORE_SERVICES, false, new OnGetImgService(this, null, serviceImg));}
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}				
			} else {			
				// With no services, the whole icon row is hidden.
				mServiceList.setVisibility(View.GONE);
			}
		} else {
			finish();
		}
	}
	private void initReferences() {
		mStoreNameLbl = (FontTextView) findViewById(R.id.store_name);
		mMapImg = (CrossFadeImageButton) findViewById(R.id.map_img);
		mPinImg = (CrossFadeImageView) findViewById(R.id.pin_img);
		mStoreAddress = (FontTextView) findViewById(R.id.store_address);
		mStoreDistance = (FontTextView) findViewById(R.id.store_distance);
		mScheduleWOTitle = (FontTextView) findViewById(R.id.store_schedule_drive_title);
		mScheduleWOText = (FontTextView) findViewById(R.id.store_schedule_drive);
		mScheduleText = (FontTextView) findViewById(R.id.store_schedule);
		mScheduleTitle = (FontTextView) findViewById(R.id.store_schedule_title);
		mPhoneNum = (FontTextView) findViewById(R.id.store_phone);
		mNewOrderBtn = (FontTextView) findViewById(R.id.new_order_btn);
		mDirectionBtn = (FontTextView) findViewById(R.id.store_itinenary);
		mCallBtn = (ImageButton) findViewById(R.id.call_store_btn);
		mServiceList = (LinearLayout) findViewById(R.id.services);
		View border = findViewById(R.id.map_border_img);
		
		/* 
		 * Cannot get map size during onCreate, as it is not computed
		 * Therefore we have to wait for the view to be laid and refresh
		 * its size properly.
		 */
		border.post(new Runnable() {
			@Override
			public void run() {
				sizeAndPositionWidgets();
			}
		});
	}
	
	/**
	 * Makes the map button one pixel smaller than its border image in each direction; a 300x200
	 * border gives a 299x199 map.
	 */
	protected void sizeAndPositionWidgets() {
		View border = findViewById(R.id.map_border_img);
		// Size the map according to its border image size
		RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) mMapImg.getLayoutParams();
		paramsMap.height = border.getHeight()-1;
		paramsMap.width = border.getWidth()-1;
		mMapImg.setLayoutParams(paramsMap);
	}
	
	private void initButtonActions() {
		// The phone number and the call button share this listener, so both open the same
		// confirmation.
		View.OnClickListener callListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {onCallClicked();				
			}
		};
		
		mCallBtn.setOnClickListener(callListener);
		mPhoneNum.setOnClickListener(callListener);
		
		mMapImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the list row, not the id, which is why onCreate converts an id into a
				// row.
				MapDisplayActivity.callMe(StoreDetailsActivity.this, mCurPos);
			}
		});
		
		mDirectionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoToDirectionClicked();
			}
		});
		
		mNewOrderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMakeOrderClicked();
			}
		});
	}
	
	/**
	 * Shows the displayed number in a yes/no dialog, then dials with ACTION_CALL, which places the
	 * call directly and needs the CALL_PHONE permission.
	 */
	protected void onCallClicked() {
		Popup.popYesNoDialog(StoreDetailsActivity.this, mPhoneNum.getText().toString(), R.string.exit_to_call_feature,
				R.string.to_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// The number comes from the label text as shown, that is, the formatted
						// phone.
						callIntent.setData(Uri.parse("tel:" + mPhoneNum.getText()));
						startActivity(callIntent);
					}
				}).show();
	}

	protected void onGoToDirectionClicked() {
		Popup.popYesNoDialog(StoreDetailsActivity.this, R.string.direction, R.string.exit_to_access_feature, R.string.to_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Directions are computed from the store object itself, handed to
				// Tools.getDirectionTo.
				Tools.getDirectionTo(StoreDetailsActivity.this, mCurStore);
			}
		}).show();		
	}
	
	/**
	 * With no session order, ordering opens at once; an empty order is reset first; an order
	 * holding another store's products is reset only if the user agrees; an order for this store
	 * is kept.
	 */
	protected void onMakeOrderClicked() {
		Order curOrder = SessionManager.curOrder;
		Runnable launchOrderingActivityRunnable = new LaunchOrderingActivity();
		Runnable clearLaunchOrderingRunnable = new ClearLaunchOrderingActivity();

		if (curOrder == null) {
			launchOrderingActivityRunnable.run();
		} else {
			if (curOrder.getNbProducts() == 0) {
				clearLaunchOrderingRunnable.run();
			} else {
				// Compares store ids, so a cart for this same store is never dropped here.
				if (curOrder.store.id != mCurStore.id) {
					Popup.popYesNoDialog(StoreDetailsActivity.this, R.string.existing_cart_another_store,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SessionManager.resetCurOrder();
							clearLaunchOrderingRunnable.run();
						}
					}).show();
				} else {
					launchOrderingActivityRunnable.run();
				}
			}
		}
	}
	
	/**
	 * Resets the session order before opening ordering, so ordering starts with an empty cart.
	 */
	protected void clearOrderThenLaunchOrdering() {
		SessionManager.resetCurOrder();
		launchOrderingActivity();
	}
	
	protected void launchOrderingActivity() {
		ALog.i(this, "mCurPos value is " + mCurID);
		// Opens ordering for this page's store id with the flag false, unlike cartClicked, which
		// passes true.
		OrderingActivity.callMe(StoreDetailsActivity.this, mCurID, false);
		// Slide-in animation; onBackPressed plays the reverse one.
		overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
	}
 	
	private void configureWeborder() {
		
		boolean isWO = true;
		// Status 1 marks a web order store; any other value hides the web order schedule, its
		// title and the new order button.
		isWO = mCurStore.status == 1 ? true : false;
		
		int visibility = isWO ? View.VISIBLE : View.GONE;		
		mScheduleWOTitle.setVisibility(visibility);
		mScheduleWOText.setVisibility(visibility);
		mNewOrderBtn.setVisibility(visibility);
		if (visibility == View.GONE) {
			Display display = getWindowManager().getDefaultDisplay();
			LinearLayout.LayoutParams directionBtnParam = (LinearLayout.LayoutParams) mDirectionBtn.getLayoutParams();
			// With the order button gone, the directions button gets a quarter of the screen width
			// as margin on each side, e.g. 270 px each on a 1080 px screen, leaving it the middle
			// half.
			directionBtnParam.setMargins(display.getWidth() / 4, 0, display.getWidth() / 4, 0);
			mDirectionBtn.setLayoutParams(directionBtnParam);
		}
	}	

	private void fetchMapImg() {
		try {
			// Downloads the map image into the STORE_MAP_CACHE cache; OnGetImg shows it on mMapImg
			// and then adds the pin.
			ImageDownloader.getImage(this, mCurStore.url_img.toString(), STORE_MAP_CACHE, false, new OnGetImg(this, mMapImg));
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
	}
	
	/**
	 * Callback for the map download: after the base class handles the map, the pin is laid over
	 * it.
	 */
	private class OnGetImg extends GetImageCbk{
		public OnGetImg(Activity ctx, TransitioningImage img) {
			super(ctx, img);
		}
		
		@Override
		protected void onSuccess(AnswerObject<Bitmap> answer) {
			super.onSuccess(answer);
			// The pin is decoded from resources once and then served from BitmapManager's cache
			// under "ic_pin_drive".
			Bitmap pin = BitmapManager.INSTANCE.getBitmapFromCache("ic_pin_drive");
			if(pin == null){
				pin = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pin_drive);
				BitmapManager.INSTANCE.putBitmapInCache("ic_pin_drive", pin);
			}
			mPinImg.changeImageWith(pin);
		}
	}
	
	/**
	 * Callback for one service icon; it holds the ImageView to fill and passes no
	 * TransitioningImage to the base class.
	 */
	private class OnGetImgService extends GetImageCbk{
		
		ImageView view;
		
		public OnGetImgService(Activity ctx, TransitioningImage img, ImageView view) {
			super(ctx, img);
			this.view = view;
		}
		
		@Override
		protected void onSuccess(AnswerObject<Bitmap> answer) {
			
			
			final float scale = getResources().getDisplayMetrics().density;
			// Converts 38 dp to pixels with rounding: density 2.0 gives 38*2+0.5 = 76.5, so 76 px,
			// and density 1.5 gives 57 px.
			int pixels = (int) (38 * scale + 0.5f);
			view.setImageBitmap(Bitmap.createScaledBitmap(answer.mData, pixels, pixels, true));
			view.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams paramsServiceImg = new LinearLayout.LayoutParams(pixels, pixels);
			paramsServiceImg.setMargins(2, 5, 2, 5);
			view.setLayoutParams(paramsServiceImg);
			// The icon joins the row only here, after a successful download.
			mServiceList.addView(view);
			view.invalidate();
			mServiceList.invalidate();
		}
	}
	
	/**
	 * Runnable wrappers, so onMakeOrderClicked can pick an action and run it either at once or
	 * from a dialog button.
	 */
	private class ClearLaunchOrderingActivity implements Runnable {
		@Override
		public void run() {
			clearOrderThenLaunchOrdering();
		}
	}
	
	private class LaunchOrderingActivity implements Runnable {
		@Override
		public void run() {
			launchOrderingActivity();
		}
	}
}

/*
 * Shows an order summary where the user picks a pickup hour, accepts the conditions, confirms
 * legal age when the cart holds alcohol, and taps a payment-method button to pay. onCreate fills
 * the recap and builds one image button per entry in SessionManager.paymentMethodsList, mapping
 * each button to its PayingMethod. It then fetches pickup hours, and only after that fetch
 * succeeds does a tap on the pickup field open a chooser. A payment click stores the method id in
 * SessionManager.paymentID and calls goPay, which validates the form, resets payment fields, and
 * submits a DoPay request. State is shared mostly through static SessionManager fields, so
 * curOrder must be set before this activity starts.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequestCallback;
import com.dorvitor.android.http.ImageDownloader;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.PayingMethod;
import com.dorvitor.g20.data.PickupHour;
import com.dorvitor.g20.network.CancelOrder;
import com.dorvitor.g20.network.CancelOrderCbk;
import com.dorvitor.g20.network.DoPay;
import com.dorvitor.g20.network.DoPayCbk;
import com.dorvitor.g20.network.DoPayCbkStep2;
import com.dorvitor.g20.network.GetPickupHours;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSummaryActivity extends BaseFragmentActivity {

	private TextView mRecap;
	private EditText mTakeInput;
	private CheckBox mConditions, mReUseCards;
	private LinearLayout mPaymentButtons;
	private RelativeLayout mLegalAgeCont;
	private FontTextView mLegalAgeExplanation;
	private CheckBox mLegalCheckbox;

	private ImageButton mValidateButton;

	private FontTextView mCondition;
	private String urlPaybox;
	private int pid = -1;
	/**
	 * Maps each inflated payment button to its PayingMethod so a click can recover the method;
	 * keys are the button instances, so every button gets its own entry.
	 */
	private Hashtable<ImageButton, PayingMethod> LinkBtnMethod;
	/**
	 * Holds every payment button in the order fillData added them.
	 */
	private ArrayList<ImageButton> buttons;
	private FontTextView mSchedule;
	/**
	 * Overwritten from the re-use-cards checkbox on every goPay call and passed to DoPay.
	 */
	private boolean wantOCP = false;
	/**
	 * Null until a pickup-hours fetch succeeds; a hour's index in this list is also its popup menu
	 * item id.
	 */
	private ArrayList<PickupHour> mPickupHours;

	/**
	 * Starts the screen with no extras; all input comes from SessionManager.
	 */
	public static void callMe(Activity mCtx) {
		Intent intent = new Intent(mCtx, OrderSummaryActivity.class);
		mCtx.startActivity(intent);

	}

	public int getActivityId() {
		return ActivitiesId.ORDERSUMMARY;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_recap);

		buttons = new ArrayList<>();

		mSchedule = (FontTextView) this.findViewById(R.id.schedule_lbl);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"metabooklf-roman-webfont.ttf");
		mRecap = (TextView) this.findViewById(R.id.recap_store);
		mRecap.setTypeface(tf);

		mTakeInput = (EditText) this.findViewById(R.id.take_input);
		mConditions = (CheckBox) this.findViewById(R.id.conditions_checkbox);
		mReUseCards = (CheckBox) this.findViewById(R.id.memorize_card_checkbox);
		mPaymentButtons = (LinearLayout) this.findViewById(R.id.order_btn_cont);

		mLegalAgeCont = (RelativeLayout) this
				.findViewById(R.id.legal_age_checkbox_cont);
		mLegalAgeExplanation = (FontTextView) this
				.findViewById(R.id.legal_age_explanation);
		mLegalCheckbox = (CheckBox) this.findViewById(R.id.legal_age_checkbox);

		LinkBtnMethod = new Hashtable<ImageButton, PayingMethod>();

		// Must run after mRecap, mSchedule, mReUseCards and mPaymentButtons are looked up, because
		// it writes to each of them.
		fillData();

		mCondition = (FontTextView) this.findViewById(R.id.conditions_text);
		mCondition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TORActivity.callMe(OrderSummaryActivity.this);
			}
		});

		// the pickup hour is chosen from a popup menu, not typed
		mTakeInput.setKeyListener(null);

		// Until this fetch succeeds the field has no touch listener, so taps on it do nothing.
		retrievePickupHours();

	}

	/**
	 * Shows progress and requests hours for the current store; on success it parses the
	 * "pickuphours" array with Jackson, ignoring unknown fields. It then stores the list and
	 * attaches the touch handler. If parsing throws, the exception is printed, mPickupHours keeps
	 * its old value and no listener is attached.
	 */
	private void retrievePickupHours() {
		startProgressBar(0);
		try {
			NetworkManager.submitRequest(new GetPickupHours(this,
					SessionManager.curOrder.store.id),
					new HttpRequestCallback<JSONObject>(this) {

						@Override
						protected void onSuccess(AnswerObject<JSONObject> answer) {
							OrderSummaryActivity.this.stopProgressBar();
							try {
								JSONArray hours = answer.mData
										.getJSONArray("pickuphours");
								ObjectMapper mapper = new ObjectMapper();
								mapper.configure(
										DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
										false);

								ArrayList<PickupHour> pickupHours = mapper
										.readValue(
												hours.toString(),
												new TypeReference<ArrayList<PickupHour>>() {
												});
								OrderSummaryActivity.this.mPickupHours = pickupHours;
								// A view holds one touch listener, so each successful fetch
								// replaces the previous handler instead of adding another.
								mTakeInput
										.setOnTouchListener(new View.OnTouchListener() {

											@Override
											public boolean onTouch(View v,
													MotionEvent event) {
												Log.d("OrderSummaryActivity",
														"OnTouch! " + event);
												// Only ACTION_UP opens the chooser, so one tap gives
												// one popup. Returning true consumes every event, so
												// the field never runs its own touch handling.
												if (event.getAction() == MotionEvent.ACTION_UP)
													setupPickupHoursChooser();
												return true;
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						protected boolean onError(AnswerObject<JSONObject> answer) {
							OrderSummaryActivity.this.stopProgressBar();
							return false;
						}
					}, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a popup with one item per hour, using the list index as item id. If the list is null
	 * or empty, it starts a new fetch instead, and the user must tap again once it has loaded.
	 */
	private void setupPickupHoursChooser() {
		if (mPickupHours != null && !mPickupHours.isEmpty()) {
			Log.d("OrderSummaryActivity", "OnClick! pickuphoirs available");
			PopupMenu popupMenu = new PopupMenu(this, mTakeInput);
			int i = 0;
			for (PickupHour hour : mPickupHours) {
				popupMenu.getMenu().add(0, i, 0, hour.display);

				// Setting the listener inside the loop replaces it on each pass. The last one set
				// handles every item, which works because it looks hours up by item id.
				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// For example, the third hour has item id 2, so get(2) returns it.
								// Its display text goes into the field, which is the value goPay
								// later sends.
								PickupHour hour = mPickupHours
										.get(item.getItemId());
								mTakeInput.setText(hour.display);
								return true;
							}
						});
				i++;
			}
			popupMenu.show();
		} else {
			Log.d("OrderSummaryActivity",
					"OnClick! pickup hours not available");
			retrievePickupHours();
		}
	}

	/**
	 * Shows the legal-age checkbox and explanation only when the cart holds alcohol. This is
	 * recomputed on every resume, so it tracks cart changes made while the screen was away.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int visibility;
		if (SessionManager.curOrder.getCart().hasAlcool)
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;

		mLegalAgeCont.setVisibility(visibility);
		mLegalAgeExplanation.setVisibility(visibility);
	}

	protected void askCancelConfirmation() {
		Popup.popYesNoDialog(this,
				getString(R.string.pending_order_exists_title),
				R.string.pending_order_exists, R.string.to_continue,
				R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelPendingThenSendCart();

					}
				}).show();
	}

	/**
	 * Cancels SessionManager.waitingOrder with progress shown. The anonymous onSuccess is empty
	 * and replaces CancelOrderCbk's own success handling.
	 */
	protected void cancelPendingThenSendCart() {
		startProgressBar(0);
		try {
			NetworkManager.submitRequest(new CancelOrder(this,
					SessionManager.waitingOrder), new CancelOrderCbk(this) {

				@Override
				protected void onSuccess(AnswerObject<JSONObject> answer) {
				}
			}, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks, in order, that a pickup hour is set, the conditions are accepted, and legal age is
	 * confirmed when there is alcohol. The first failed check shows an info popup and stops. When
	 * all pass, it submits DoPay at step 1 with paymentID, wantOCP and the pickup text. When isOCP
	 * is false, onDoPayCbkStep1 handles the answer; otherwise DoPayCbkStep2 does.
	 */
	protected void goPay(boolean isOCP) {

		try {
			// Read before validation, so the checkbox state is captured even when a check fails.
			wantOCP = mReUseCards.isChecked();
			if ("".equals(mTakeInput.getText().toString())) {
				Popup.popInfo(this, this.getString(R.string.dialog_take_out),
						this.getString(R.string.info_dialog), null);
			} else {
				if (!mConditions.isChecked()) {
					Popup.popInfo(this, this.getString(R.string.dialog_conditions),
							this.getString(R.string.info_dialog), null);
				} else {
					if (SessionManager.curOrder.getCart().hasAlcool
							&& !mLegalCheckbox.isChecked()) {
						Popup.popInfo(this,
								this.getString(R.string.dialog_alcool),
								this.getString(R.string.info_dialog), null);
					} else {
						startProgressBar(0);
						// Clears the previous attempt's payment results before the new request, so
						// callbacks do not see stale values.
						this.initPaymentAtt();
						if (!isOCP) {
							NetworkManager.submitRequest(
									new DoPay(this, 1,
											SessionManager.paymentID, null,
											wantOCP, mTakeInput.getText()
													.toString()),
									new onDoPayCbkStep1(this), this);
						} else {
							NetworkManager.submitRequest(
									new DoPay(this, 1,
											SessionManager.paymentID, null,
											wantOCP, mTakeInput.getText()
													.toString()),
									new DoPayCbkStep2(this), this);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 marks the OCP flags as not set.
	 */
	private void initPaymentAtt() {
		SessionManager.remarks = null;
		SessionManager.wantOCP = -1;
		SessionManager.enabledOCP = -1;
		SessionManager.paymentURL = null;

	}

	/**
	 * Writes the recap through an HTML string resource, passing a color and the price, then a
	 * color and the store name. For each payment method it inflates a button, registers it and
	 * downloads its icon under a cache tag. For example, method id 7 uses "payment_7". If any
	 * method has canOCP equal to 1, the re-use checkbox is pre-checked; nothing here unchecks it.
	 */
	private void fillData() {
		Order order = SessionManager.curOrder;
		mRecap.setText(Html.fromHtml(this.getString(R.string.store_recap,
				"#54a124", order.getPriceStr(), "#54a124",
				order.getStorename())));

		mSchedule.setText(SessionManager.curOrder.store
				.getScheculefromArraySchedule(SessionManager.curOrder.store.wosschedules));
		if (SessionManager.paymentMethodsList != null
				&& SessionManager.paymentMethodsList.size() > 0) {

			for (int i = 0; i < SessionManager.paymentMethodsList.size(); i++) {
				PayingMethod pm = SessionManager.paymentMethodsList.get(i);
				if (pm.getCanOCP() == 1) {
					mReUseCards.setChecked(true);
				}
				final String cacheTag = "payment_" + pm.getId();
				LayoutInflater inflater = LayoutInflater.from(this);
				// With attachToRoot false, inflate returns the button itself, not the parent, so
				// the ImageButton cast holds; addView then attaches it.
				final ImageButton img = (ImageButton) inflater.inflate(
						R.layout.payment_method_bt, mPaymentButtons, false);

				try {
					mPaymentButtons.addView(img);
					this.buttons.add(img);
					LinkBtnMethod.put(img, pm);

					// If getImage throws, the button is already added and mapped but gets no click
					// listener.
					ImageDownloader.getImage(this, pm.getImg(), cacheTag,
							false, new GetImageListCbk(this, img, R.drawable.no_product));

					img.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ALog.d(this, "clicked ont button !! ");
							// Looks the method up through the map rather than using the loop
							// variable.
							PayingMethod pm = OrderSummaryActivity.this.LinkBtnMethod
									.get(img);
							SessionManager.paymentID = pm.getId();
							goPay(pm.getIsOCP() == 1);

						}
					});
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}

		mPaymentButtons.invalidate();

	}

	/**
	 * Scales a downloaded payment icon to 90 by 30 dp. On error it shows the placeholder, except
	 * when there is no connectivity.
	 */
	public static class GetImageListCbk extends HttpRequestCallback<Bitmap> {
		private ImageView mImgView;
		private int mPlaceHolderId;

		public GetImageListCbk(Activity ctx, ImageView imgView,
				int placeHolderId) {
			super(ctx);
			mImgView = imgView;
			mPlaceHolderId = placeHolderId;
		}

		@Override
		protected void onSuccess(AnswerObject<Bitmap> answer) {
			Bitmap img = answer.mData;
			final float scale = mCtx.getResources().getDisplayMetrics().density;
			// Adding 0.5 rounds to the nearest pixel. At density 2.0, the icon is 90*2+0.5=180.5,
			// so 180 px wide, and 30*2+0.5=60.5, so 60 px high.
			int imgWidth = (int) (90 * scale + 0.5);
			int imgHeigth = (int) (30 * scale + 0.5);
			mImgView.setImageBitmap(scaleBitmap(img, imgWidth, imgHeigth));
		}

		@Override
		protected boolean onError(AnswerObject<Bitmap> answer) {
			// Returns true and leaves the image unchanged when there is no connectivity.
			if (answer.mStatus == Errno.ERR_NO_CONNECTIVITY) {
				return true;
			}
			mImgView.setImageDrawable(mCtx.getResources().getDrawable(
					mPlaceHolderId));
			return false;
		}
	}

	/**
	 * Returns null for null input. Each axis scales on its own, so the aspect ratio is not kept.
	 * For example, 300x150 to 180x60 uses factors 0.6 and 0.4. The last argument turns on
	 * filtering for a smoother result.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, float newWidth,
			float newHeight) {
		if (bitmapToScale == null)
			return null;
		// get the original width and height
		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap
		matrix.postScale(newWidth / width, newHeight / height);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0,
				bitmapToScale.getWidth(), bitmapToScale.getHeight(), matrix,
				true);
		return resizedBitmap;
	}

	/**
	 * Runs DoPayCbk's success handling, then finishes this activity so the summary leaves the back
	 * stack.
	 */
	public class onDoPayCbkStep1 extends DoPayCbk {

		public onDoPayCbkStep1(Activity ctx) {
			super(ctx);
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			super.onSuccess(answer);
			finish();
		}
	}

	/**
	 * Only calls through to DoPayCbkStep2's success handling.
	 */
	public class onDoPayCbkStep2 extends DoPayCbkStep2 {

		public onDoPayCbkStep2(Activity ctx) {
			super(ctx);
		}

		@Override
		protected void onSuccess(AnswerObject<JSONObject> answer) {
			super.onSuccess(answer);

		}
	}

}

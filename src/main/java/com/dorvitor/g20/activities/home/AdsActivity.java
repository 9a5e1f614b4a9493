/*
 * Shows a full-width ad image and then moves on to HomeActivity, either when the ad is tapped or
 * after a five-second delay. onCreate first clears the session's current order and sets the promo
 * flag, then scales the image to the screen. The handler is kept in a field so onDestroy can drop
 * the pending timer.
 */
package com.dorvitor.g20.activities.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.CrossFadeImageButton;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.tools.SessionManager;

public class AdsActivity extends  BaseFragmentActivity {

    /**
     * Width-to-height ratio of the ad, so the scaled image is one and a half times as tall as the
     * screen is wide.
     */
    public static final double FULL_RATIO = 0.666666667;

    private CrossFadeImageButton mAdView;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        initApplication();
        setContentView(R.layout.activity_ads);

        //If screen is too little, then set full screen
        if (Tools.getScreenResolution(this).heightPixels <= 480){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mAdView = (CrossFadeImageButton) findViewById(R.id.full_ad);
        DisplayMetrics displayMetrics = Tools.getScreenResolution(this);
        // Example: a 720 px wide screen gives 720 / 0.666666667 ≈ 1079.9999995, which the int cast
        // truncates to 1079 rather than 1080, because the constant is slightly above two thirds.
        int height = (int) (displayMetrics.widthPixels /  FULL_RATIO);
        Bitmap bmSmall = BitmapFactory.decodeResource(this.getResources(),R.drawable.pub);
        Bitmap bmScaled = Bitmap.createScaledBitmap(bmSmall, displayMetrics.widthPixels, height, true);
        mAdView.setImageBitmap(bmScaled);

        //Hide the ad on click, or automatically after a delay
        final Handler handler = mHandler = new Handler();
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                hideAd();
            }
        };
        mAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the timer first stops a tap followed by the delay from calling hideAd
                // twice.
                handler.removeCallbacks(action);
                hideAd();
            }
        });
        handler.postDelayed(action, 5000);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay (Back) drops the pending timer, so Home does not open later.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * This only starts HomeActivity through callMe, which sets CLEAR_TOP; this activity does not
     * call finish itself.
     */
    protected void hideAd() {
        HomeActivity.callMe(this);
    }

    @Override
    public int getActivityId() {
        return 0;
    }

    /**
     * Runs before setContentView, so the order is already cleared when the ad appears.
     */
    public void initApplication() {
        //Remove cart
        SessionManager.resetCurOrder();
        SessionManager.wantPromo = true;
    }
}

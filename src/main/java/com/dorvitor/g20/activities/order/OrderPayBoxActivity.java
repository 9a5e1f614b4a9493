/*
 * Hosts a payment page in a WebView and watches for the redirect back to the app's host to finish
 * the payment. callme passes the start URL as the "url" extra, and onCreate loads it with
 * JavaScript on and the cache off. Each page start hides the web view behind a spinner until that
 * page finishes. Each page start on SessionManager.host other than the first URL submits a step-2
 * DoPay with SessionManager.paymentID and that URL, and DoPayCbkStep2 handles the reply. Back asks
 * for confirmation, and yes reopens OrderingActivity for the current store.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.network.DoPay;
import com.dorvitor.g20.network.DoPayCbkStep2;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;

import java.net.MalformedURLException;
import java.net.URL;

public class OrderPayBoxActivity extends BaseFragmentActivity {

    private WebView mWebV;
    private ProgressBar mBarProgress;
    private String firstUrl;

    public static void callme(Activity mCtx, String urlPaybox){
        Intent intent = new Intent(mCtx,OrderPayBoxActivity.class);
        intent.putExtra("url", urlPaybox);
        mCtx.startActivity(intent);
    }

    @Override
    public int getActivityId() {
        return ActivitiesId.PAYBOX;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras must be non-null, which holds when the activity is launched through callme.
        firstUrl = getIntent().getExtras().getString("url");
        setContentView(R.layout.paybox_webview);
        mWebV = (WebView) findViewById(R.id.webview);
        mBarProgress = (ProgressBar) findViewById(R.id.progress_bar);
        final WebSettings webSettings = mWebV.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // don't use the cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebV.requestFocus(View.FOCUS_DOWN);

        // Listen to the web view events to detect the return from the payment page.
        mWebV.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ALog.i(this, "on page started with url "+url);
                mBarProgress.setVisibility(View.VISIBLE);
                // The page stays hidden until onPageFinished shows it again, so partial loads and
                // the return redirect are not displayed.
                mWebV.setVisibility(View.INVISIBLE);
                // check if redirected back to the app host
                try {
                    URL currentURL = new URL(url);
                    ALog.d(this, "URL HOST IS : " + currentURL.getHost());
                    // The start URL itself never triggers a submission, even when it is on the app
                    // host. Every other page start on that host does, so the same return URL
                    // starting twice submits twice.
                    if (currentURL.getHost().equals(SessionManager.host)
                            && !url.equals(firstUrl)) {
                        // The return URL is sent along with the stored payment id in the step-2
                        // request.
                        NetworkManager.submitRequest(new DoPay(OrderPayBoxActivity.this, 2, SessionManager.paymentID, url,false,null),new DoPayCbkStep2(OrderPayBoxActivity.this), OrderPayBoxActivity.this);
                    }
                }
                catch (MalformedURLException e) {
                    // Errors are only printed; the page keeps loading and the spinner stays until
                    // onPageFinished runs.
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                ALog.i(this, "on page finished with url "+url);
                mBarProgress.setVisibility(View.GONE);
                mWebV.setVisibility(View.VISIBLE);
            }
        });

        mWebV.loadUrl(firstUrl);
    }

    @Override
    public void onBackPressed() {
        // Only the yes listener is given. Yes starts OrderingActivity for curStoreID with both
        // flags false and plays the back slide. super.onBackPressed is never called, so this
        // activity is not finished here.
        Popup.popYesNoDialog(this, getResources().getString(R.string.pop_up_cancel_payment_title),R.string.pop_up_cancel_payment_text , R.string.pop_up_cancel_payment_cancel_payment, R.string.pop_up_cancel_payment_continue_payment, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // yes button pressed
                OrderingActivity.callMe(OrderPayBoxActivity.this,SessionManager.curStoreID,false,false);
                overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
            }
        }).show();
    }
}

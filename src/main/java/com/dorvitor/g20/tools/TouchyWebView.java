/*
 * A WebView that turns a two-finger pinch into a resize of the page element
 * 'FrameattrMagnifierViewer' through JavaScript calls. When a second finger lands, it records the
 * starting finger distance; on each move, it resizes the element to the current distance in dp
 * with a matching corner radius. Every touch is still passed on to the normal WebView handling.
 */
package com.dorvitor.g20.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvitor.android.tools.ALog;

public class TouchyWebView extends WebView {
	
	float dist0;
    float distCurrent;
	private float distx;
	private float disty;
	private Context ctx;
	
    final int IDLE=0;
    final int TOUCH=1;
    final int PINCH=2;
    private int touchState;


public TouchyWebView(Context context) {
		super(context);
		ctx = context;
}
public TouchyWebView(Context context, AttributeSet attrs) {
       super(context, attrs);
       ctx = context;
}
public TouchyWebView(Context context,
		AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	ctx = context;
}

public boolean onTouchEvent(MotionEvent event) {
       // keep parent views from intercepting the touch events
       requestDisallowInterceptTouchEvent(true);

       switch (event.getAction() & MotionEvent.ACTION_MASK) {
           // A second finger landing records the starting distance dist0 that later moves are
           // compared against.
           case MotionEvent.ACTION_POINTER_DOWN:
                       if (event.getPointerCount()>1)                                    
                       {
                           distx=event.getX(0)-event.getX(1);
                           disty=event.getY(0)-event.getY(1);
                           dist0=FloatMath.sqrt(distx*distx+disty*disty);
                           ALog.i(this, "log distance dist 0"+dist0);
                       } else
                               return super.onTouchEvent(event);
                       break;
       case MotionEvent.ACTION_MOVE:
               ALog.i(this, "test");
               if (event.getPointerCount()>1)
               {
                       distx=event.getX(0)-event.getX(1);
                   disty=event.getY(0)-event.getY(1);
                   distCurrent=FloatMath.sqrt(distx*distx+disty*disty);
                   ALog.i(this, "log distance"+distCurrent);
                   // Ajustement uniquement si l'écart avec la distance initiale dépasse 5

                   if (distCurrent!=dist0 && (distCurrent>dist0+5 || distCurrent<dist0-5)) {
                	   DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
                	   // The pixel distance is turned into dp for the page. At 300 pixels and
                	   // density 2.0, (300 - 0.5) / 2 = 149.75 becomes 149, and the integer
                	   // halving gives a border radius of 74.
                	   int distCurrentTop = (int) ((distCurrent - 0.5) / displayMetrics.density);
                	   float borderRad=distCurrentTop/2;
                       loadUrl("javascript:document.getElementById('FrameattrMagnifierViewer').style.width ='"+distCurrentTop+"px'");
                       loadUrl("javascript:document.getElementById('FrameattrMagnifierViewer').style.height ='"+distCurrentTop+"px'");
                       loadUrl("javascript:document.getElementById('FrameattrMagnifierViewer').style['border-radius']='"+borderRad+"px'");
                   }
               }else
                       return super.onTouchEvent(event);
               break;
       }
       // Every path, including pinch handling, ends in the standard WebView touch handling, so
       // scrolling and taps keep working.
       return super.onTouchEvent(event);
}

public void setWebViewClient(WebViewClient webViewClient) {
       super.setWebViewClient(webViewClient);
}
}

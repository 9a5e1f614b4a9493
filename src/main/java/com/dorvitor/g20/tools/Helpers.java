/*
 * Static UI and URL helpers. createTabLabel inflates a tab header with optional text and icon, and
 * getDiscountBaseURL derives and caches the promo image folder URL from the configured base URL.
 */
package com.dorvitor.g20.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvitor.android.tools.Configuration;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;

public class Helpers {
	public static String mDiscountBaseURL = null;
	public static LinearLayout createTabLabel(Context ctx, String str, int imgResId) {

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout l = (LinearLayout) inflater.inflate(R.layout.tab_label, null);	
		FontTextView t = (FontTextView) l.findViewById(R.id.tab_label);
		// Null or whitespace-only text hides the label entirely instead of showing an empty line.
		if (str == null || str.trim().length() == 0) {
			t.setVisibility(View.GONE);
		}else {
			t.setText(str);
		}
		ImageView img = (ImageView)l.findViewById(R.id.tab_img);
		if (imgResId != 0) {
			img.setImageResource(imgResId);
		}else {
			// An image resource id of 0 means no icon, so the icon view is hidden.
			img.setVisibility(View.GONE);
		}
		return l;
	}
	public static LinearLayout createTabLabel(Context ctx, int strId, int imgResId) {
		String str = "";
		// A string id of 0 becomes an empty string, which the overload above turns into a hidden
		// label.
		if (strId != 0) {
			str = ctx.getString(strId);
		}
		return createTabLabel(ctx, str, imgResId);
	}
	public static String getDiscountBaseURL() {
		// The URL is computed once and cached in the static field. If computing it throws, the
		// field stays null, the call returns null and the next call tries again.
		if (mDiscountBaseURL == null) {
			try {
				// The last two characters of the base URL are dropped before the promo path is
				// appended. For a 20-character base, the result is its first 18 characters
				// followed by "/assets/web/ui/promo/hd/".
				mDiscountBaseURL = Configuration.getBaseUrl().substring(0, Configuration.getBaseUrl().length()-2)+"/assets/web/ui/promo/hd/";
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mDiscountBaseURL;
	}

}

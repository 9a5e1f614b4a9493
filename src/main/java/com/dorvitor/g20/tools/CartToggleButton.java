package com.dorvitor.g20.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvitor.android.tools.Typefaces;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;

/**
 * Action bar widget with two exclusive groups: cart with count and search, or info plus logout.
 */
public class CartToggleButton extends RelativeLayout{

	private ImageButton mBtn;
	private ImageButton mBtn2;
	private ImageButton mBtn3;
	private ImageButton mBtn4;
	private ImageButton mBtn5;
	private RelativeLayout mLayout125;
	private LinearLayout mLayout34;
	private FontTextView mCount;
	

	public CartToggleButton(Context context) {
		super(context);
		RelativeLayout.LayoutParams params;
	
		mBtn = new ImageButton(context);
		mBtn.setImageResource(R.drawable.ic_drive_in);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		params.setMargins(0, 10, 0, 0);
		mBtn.setLayoutParams(params);
		// The id must be set before the search button's LEFT_OF rule refers to it.
		mBtn.setId(250);
		mBtn.setBackgroundResource(android.R.color.transparent);
		
		mCount = new FontTextView(context);
		// The count sits right aligned over the cart icon; its right padding of 25 places the
		// digits on the icon.
		mCount.setText(String.valueOf(0));
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		mCount.setLayoutParams(params);
		Typeface tf = Typefaces.get(context,"metabooklf-roman-webfont.ttf");
		mCount.setTypeface(tf);
		mCount.setTextColor(context.getResources().getColor(android.R.color.white));
		mCount.setPadding(0, 7, 25, 0);
		
		mBtn5 = new ImageButton(context);
		mBtn5.setImageResource(R.drawable.ic_search_selector);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, mBtn.getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		mBtn5.setLayoutParams(params);
		mBtn5.setBackgroundResource(android.R.color.transparent);
		mBtn5.setPadding(0, 5, 5, 0);
		// Search starts hidden until setSearchVisibility shows it.
		mBtn5.setVisibility(View.GONE);
		
		mLayout125 = new  RelativeLayout(context);
		mLayout125.addView(mBtn);
		mLayout125.addView(mCount);
		mLayout125.addView(mBtn5);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); 
		params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		mLayout125.setLayoutParams(params);
		mLayout125.setBackgroundResource(android.R.color.transparent);
		addView(mLayout125);

		mBtn2 = new ImageButton(context);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		// Fixed 200 by 75 pixel touch area centred in the bar, with no image; it only receives the
		// return click.
		params.width = 200;
		params.height = 75;
		params.setMargins(0, 0, 0, 0);
		mBtn2.setBackgroundResource(android.R.color.transparent);
		mBtn2.setLayoutParams(params);
		addView(mBtn2);
		
		mBtn3 = new ImageButton(context);
		mBtn3.setImageResource(R.drawable.bt_infos_selector);
		mBtn3.setBackgroundResource(android.R.color.transparent);
		mBtn3.setVisibility(View.GONE);
		
		mBtn4 = new ImageButton(context);
		mBtn4.setImageResource(R.drawable.bt_logout_selector);
		mBtn4.setBackgroundResource(android.R.color.transparent);
		mBtn4.setVisibility(View.GONE);
		
		mLayout34 = new LinearLayout(context);
		mLayout34.addView(mBtn3);		
		mLayout34.addView(mBtn4);
		mLayout34.setOrientation(LinearLayout.HORIZONTAL);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		mLayout34.setPadding(0, 5, 0, 0);
		mLayout34.setBackgroundResource(android.R.color.transparent);
		// Info and logout start hidden; setAccountVisible or setLoginVisible shows them.
		mLayout34.setVisibility(View.GONE);
		mLayout34.setLayoutParams(params);
		addView(mLayout34);
	}

	public void setText(CharSequence str){
		mCount.setText(str);
	    int size = 14;
	    // Three or more characters, such as "100", drop the size from 14 to 11 dip.
	    if (str.length() >2)
	    	size=11;
        mCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size );
		}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mBtn.setOnClickListener(l);
	}

	public void setReturnOnClickListener(OnClickListener l) {
		mBtn2.setOnClickListener(l);
	}
	
	public void setInfoOnClickListener(OnClickListener l) {
		mBtn3.setOnClickListener(l);
	}
	
	public void setLogoutOnClickListener(OnClickListener l) {
		mBtn4.setOnClickListener(l);
	}
	public void setSearchOnClickListener(OnClickListener l) {
		mBtn5.setOnClickListener(l);
	}
	
	public void setSearchVisibility(int v) {
		if (mBtn5 != null) {
			mBtn5.setVisibility(v);
		}
	}
	
	public void setVisible(boolean b) {
		// INVISIBLE keeps the cart group's space in the layout; the info and logout group is
		// always hidden here.
		mLayout125.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		mLayout34.setVisibility(View.GONE);
		mBtn3.setVisibility(View.GONE);
		mBtn4.setVisibility(View.GONE);
	}
	
	/**
	 * Account mode shows info and logout and hides the cart group.
	 */
	public void setAccountVisible() {
		mBtn3.setVisibility(View.VISIBLE);
		mBtn4.setVisibility(View.VISIBLE);
		mLayout34.setVisibility(View.VISIBLE);
		mLayout125.setVisibility(View.GONE);
	}
	/**
	 * Login mode shows only info; logout stays hidden.
	 */
	public void setLoginVisible() {
		mBtn3.setVisibility(View.VISIBLE);
		mLayout34.setVisibility(View.VISIBLE);
		mBtn4.setVisibility(View.GONE);
		mLayout125.setVisibility(View.GONE);
	}
}

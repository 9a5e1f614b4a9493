/*
 * An action-bar widget with three layouts: a cart group (cart icon, item-count badge and a hidden
 * search button), a transparent tap area in the centre for returning, and an account group (info
 * and logout buttons). Callers pick a mode with setVisible, setAccountVisible or setLoginVisible,
 * and each of these sets the visibility of the groups it touches. Click listeners are routed to
 * the individual buttons, not to the container.
 */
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

public class CartToggleButton extends RelativeLayout{

	private ImageButton mCartBtn;
	private ImageButton mReturnBtn;
	private ImageButton mInfoBtn;
	private ImageButton mLogoutBtn;
	private ImageButton mSearchBtn;
	private RelativeLayout mCartGroup;
	private LinearLayout mAccountGroup;
	private FontTextView mCount;
	

	public CartToggleButton(Context context) {
		super(context);
		RelativeLayout.LayoutParams params;
	
		mCartBtn = new ImageButton(context);
		mCartBtn.setImageResource(R.drawable.ic_drive_in);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.setMargins(0, 10, 0, 0);
		mCartBtn.setLayoutParams(params);
		// The id must be set here, before the search button's params are built, because its
		// LEFT_OF rule reads mCartBtn.getId(). Without an id the search button would not be placed
		// left of the cart.
		mCartBtn.setId(250);
		mCartBtn.setBackgroundResource(android.R.color.transparent);
		
		// The count badge is a sibling of the cart icon, also aligned right. Its padding shifts
		// the number onto the icon, and it starts at "0".
		mCount = new FontTextView(context);
		mCount.setText(String.valueOf(0));
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		mCount.setLayoutParams(params);
		Typeface tf = Typefaces.get(context,"metabooklf-roman-webfont.ttf");
		mCount.setTypeface(tf);
		mCount.setTextColor(context.getResources().getColor(android.R.color.white));
		mCount.setPadding(0, 7, 25, 0);
		
		mSearchBtn = new ImageButton(context);
		mSearchBtn.setImageResource(R.drawable.ic_search_selector);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, mCartBtn.getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mSearchBtn.setLayoutParams(params);
		mSearchBtn.setBackgroundResource(android.R.color.transparent);
		mSearchBtn.setPadding(0, 5, 5, 0);
		// The search button stays hidden until a caller passes VISIBLE to setSearchVisibility.
		mSearchBtn.setVisibility(View.GONE);
		
		mCartGroup = new  RelativeLayout(context);
		mCartGroup.addView(mCartBtn);
		mCartGroup.addView(mCount);
		mCartGroup.addView(mSearchBtn);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); 
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		mCartGroup.setLayoutParams(params);
		mCartGroup.setBackgroundResource(android.R.color.transparent);
		addView(mCartGroup);

		// The return button has no image and a transparent background, so it is an invisible tap
		// target. Its fixed 200 by 75 pixel size overrides the WRAP_CONTENT and MATCH_PARENT
		// passed to the params constructor.
		mReturnBtn = new ImageButton(context);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		params.width = 200;
		params.height = 75;
		params.setMargins(0, 0, 0, 0);
		mReturnBtn.setBackgroundResource(android.R.color.transparent);
		mReturnBtn.setLayoutParams(params);
		addView(mReturnBtn);
		
		mInfoBtn = new ImageButton(context);
		mInfoBtn.setImageResource(R.drawable.bt_infos_selector);
		mInfoBtn.setBackgroundResource(android.R.color.transparent);
		mInfoBtn.setVisibility(View.GONE);
		
		mLogoutBtn = new ImageButton(context);
		mLogoutBtn.setImageResource(R.drawable.bt_logout_selector);
		mLogoutBtn.setBackgroundResource(android.R.color.transparent);
		mLogoutBtn.setVisibility(View.GONE);
		
		// The info and logout buttons sit side by side in a group that starts hidden. Only
		// setAccountVisible and setLoginVisible reveal it.
		mAccountGroup = new LinearLayout(context);
		mAccountGroup.addView(mInfoBtn);		
		mAccountGroup.addView(mLogoutBtn);
		mAccountGroup.setOrientation(LinearLayout.HORIZONTAL);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mAccountGroup.setPadding(0, 5, 0, 0);
		mAccountGroup.setBackgroundResource(android.R.color.transparent);
		mAccountGroup.setVisibility(View.GONE);
		mAccountGroup.setLayoutParams(params);
		addView(mAccountGroup);
	}

	/**
	 * The text size depends on length: "99" keeps 14 dip, while "100" drops to 11 dip so three
	 * digits fit on the icon. str must not be null, because its length is read.
	 */
	public void setText(CharSequence str){
		mCount.setText(str);
	    int size = 14;
	    if (str.length() >2)
	    	size=11;
        mCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size );
		}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mCartBtn.setOnClickListener(l);
	}

	public void setReturnOnClickListener(OnClickListener l) {
		mReturnBtn.setOnClickListener(l);
	}
	
	public void setInfoOnClickListener(OnClickListener l) {
		mInfoBtn.setOnClickListener(l);
	}
	
	public void setLogoutOnClickListener(OnClickListener l) {
		mLogoutBtn.setOnClickListener(l);
	}
	public void setSearchOnClickListener(OnClickListener l) {
		mSearchBtn.setOnClickListener(l);
	}
	
	public void setSearchVisibility(int v) {
		if (mSearchBtn != null) {
			mSearchBtn.setVisibility(v);
		}
	}
	
	/**
	 * Hiding uses INVISIBLE, so the cart group keeps its space in the layout. Either way, the
	 * account group and both of its buttons are hidden.
	 */
	public void setVisible(boolean b) {
		mCartGroup.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		mAccountGroup.setVisibility(View.GONE);
		mInfoBtn.setVisibility(View.GONE);
		mLogoutBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Account mode shows both info and logout and removes the cart group.
	 */
	public void setAccountVisible() {
		mInfoBtn.setVisibility(View.VISIBLE);
		mLogoutBtn.setVisibility(View.VISIBLE);
		mAccountGroup.setVisibility(View.VISIBLE);
		mCartGroup.setVisibility(View.GONE);
	}
	/**
	 * Login mode shows only the info button, without logout, and removes the cart group.
	 */
	public void setLoginVisible() {
		mInfoBtn.setVisibility(View.VISIBLE);
		mAccountGroup.setVisibility(View.VISIBLE);
		mLogoutBtn.setVisibility(View.GONE);
		mCartGroup.setVisibility(View.GONE);
	}
}

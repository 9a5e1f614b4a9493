/*
 * A horizontally centred image button with the default button selector as background. Clicks set
 * on the layout are routed to the button.
 */
package com.dorvitor.g20.tools;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dorvitor.g20.R;

public class ReturnButton extends RelativeLayout{

	private ImageButton mBtn;

	public ReturnButton(Context context) {
		super(context);
		RelativeLayout.LayoutParams params;
		
		mBtn = new ImageButton(context);
		mBtn.setImageResource(R.drawable.ic_drive_in);		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The fixed width of 120 pixels overrides WRAP_CONTENT, while the height still wraps the
		// image.
		params.width = 120;
	    mBtn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bt_default_selector));
		mBtn.setLayoutParams(params);
		addView(mBtn);
	}
	
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		mBtn.setOnClickListener(l);
	}

}

/*
 * A TextView whose constructors each replace its typeface with the bundled font asset, loaded
 * through the shared Typefaces cache so views do not reload the file.
 */
package com.dorvitor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorvitor.android.tools.Typefaces;

/**
 * TextView written in the application's font
 */
public class FontTextView extends TextView {

	private static final String FONT = "metabooklf-roman-webfont.ttf";

	public FontTextView(Context context) {
		super(context);
		applyFont(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context);
	}

	private void applyFont(Context context) {
		Typeface current = getTypeface();
		// Keeps the style that XML or the defaults gave, so bold stays bold; when no typeface is
		// set yet it falls back to NORMAL.
		setTypeface(Typefaces.get(context, FONT), current == null ? Typeface.NORMAL : current.getStyle());
	}
}

package com.dorvitor.android.widgets;

import java.util.Date;

public interface DatePickerDialogManager2 {
	/**
	 * Variant that hands a Date to the date picker dialog.
	 */
	public void showDatePickerDialog(Date pDate);
}

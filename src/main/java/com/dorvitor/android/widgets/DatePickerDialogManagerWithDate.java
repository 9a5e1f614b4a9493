/*
 * Contract for an object that opens a date picker dialog for a given Date.
 */
package com.dorvitor.android.widgets;

import java.util.Date;

public interface DatePickerDialogManagerWithDate {
	public void showDatePickerDialog(Date pDate);
}

/*
 * Contract for an object that can open a date picker dialog on request.
 */
package com.dorvitor.android.widgets;

public interface DatePickerDialogManager {
	public void showDatePickerDialog();
}

/*
 * Holds weekday and Sunday schedule lists; each getter returns only the first entry, so neither
 * list may be empty.
 */
package com.dorvitor.g20.data;

import java.util.ArrayList;

/**
 * Simple class to ease JSON building
 *
 */
public class StoreSchedule {

	public ArrayList<ScheduleOld> weekdays, sunday;

	public ScheduleOld getWeekdaysSchedule() {
		return weekdays.get(0);
	}

	public ScheduleOld getSundaySchedule() {
		return sunday.get(0);
	}
}

package com.dorvitor.g20.data;

/**
 * Simple class to ease JSON building
 *
 */
public class ScheduleOld {

	public String b, e;
}

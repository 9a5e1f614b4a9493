/*
 * Holds one schedule entry as plain strings: a begin time, an end time, a display text and one
 * value for each of seven weekday slots numbered 0 to 6. Nothing is parsed or checked. Fields are
 * filled either all at once through the ten-argument constructor or one by one through the setters
 * after the empty constructor. Store keeps lists of these entries and joins their text values into
 * one block for display.
 */
package com.dorvitor.g20.data;

public class Schedule {
	private String beginTime;
	private String endTime;
	private String text;
	private String weekday0;
	private String weekday1;
	private String weekday2;
	private String weekday3;
	private String weekday4;
	private String weekday5;
	private String weekday6;

	/**
	 * Leaves every field null so the setters can fill them later.
	 */
	public Schedule()
	{
		
	}

	/**
	 * Values are stored as given in the order begin, end, text, then weekday 0 to 6, so swapping
	 * two weekday arguments silently moves a value to another slot.
	 */
	public Schedule(String beginTime, String endTime, String text,
			String weekday0, String weekday1, String weekday2, String weekday3,
			String weekday4, String weekday5, String weekday6) {
		super();
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.text = text;
		this.weekday0 = weekday0;
		this.weekday1 = weekday1;
		this.weekday2 = weekday2;
		this.weekday3 = weekday3;
		this.weekday4 = weekday4;
		this.weekday5 = weekday5;
		this.weekday6 = weekday6;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The is prefix returns a String here, not a boolean, and the JavaBeans convention treats
	 * is-accessors as getters only for boolean values, so each weekday value has a setter but no
	 * recognised getter; the same holds for every isWeekday accessor below.
	 */
	public String isWeekday0() {
		return weekday0;
	}

	public void setWeekday0(String weekday0) {
		this.weekday0 = weekday0;
	}

	public String isWeekday1() {
		return weekday1;
	}

	public void setWeekday1(String weekday1) {
		this.weekday1 = weekday1;
	}

	public String isWeekday2() {
		return weekday2;
	}

	public void setWeekday2(String weekday2) {
		this.weekday2 = weekday2;
	}

	public String isWeekday3() {
		return weekday3;
	}

	public void setWeekday3(String weekday3) {
		this.weekday3 = weekday3;
	}

	public String isWeekday4() {
		return weekday4;
	}

	public void setWeekday4(String weekday4) {
		this.weekday4 = weekday4;
	}

	public String isWeekday5() {
		return weekday5;
	}

	public void setWeekday5(String weekday5) {
		this.weekday5 = weekday5;
	}

	public String isWeekday6() {
		return weekday6;
	}

	public void setWeekday6(String weekday6) {
		this.weekday6 = weekday6;
	}
	
	

}

/*
 * Public pair of strings for one pickup hour: stored and display.
 */
package com.dorvitor.g20.data;

public class PickupHour {
	public PickupHour() {
	}
	public String stored;
	public String display;
}

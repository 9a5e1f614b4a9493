/*
 * Lets location-bearing items expose coordinates and hold a computed distance.
 */
package com.dorvitor.android;

public interface HasLocationItf {
	double getLatitude();
	double getLongitude();
	void setDistance(double distance);
	double getDistance();
}

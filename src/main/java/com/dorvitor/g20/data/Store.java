/*
 * Describes one store as a mutable record with public fields for identity, location, contact
 * details, web-order flags and schedules, plus local-only state for the map point and the distance
 * to the user. The distance is set through setDistance or directly, then read by
 * getFormattedDistance and by StoreComparator, which puts web-order stores first and sorts each
 * group by distance. mGeoPoint is set only by init, so init must run before the point is used. The
 * methods marked JsonIgnore are skipped by Jackson, so the formatted values and location accessors
 * are not read as properties.
 */
package com.dorvitor.g20.data;

import android.content.Context;

import com.dorvitor.android.HasLocationItf;
import com.dorvitor.g20.R;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

public class Store implements HasLocationItf {
	public final static int WO_OPEN = 0;
	public final static int WO_CLOSE = 1;
	public final static int WO_CLOSE_BUT_EARLY = 2;

	public int id;
	public String name;
	public double lat, lng;
	public String address;
	public String zip;
	public String city;
	public String phone;
	/**
	 * Read by isWebOrderAvailable and so decides which group a store falls into in
	 * StoreComparator.
	 */
	public boolean iswo;
	/**
	 * Compared with the STATUS_WEBORDER constants, and only STATUS_WEBORDER_SOON is checked, in
	 * isWebOrderSoon.
	 */
	public int status;
	public String schedule;
	public String woschedule;
	public String informations;
	public URL url_img;
	public ArrayList<Schedule> schedules;
	public ArrayList<Schedule> wosschedules;
	public ArrayList service;
	public ArrayList<String> services;

	public String notifyPhone;

	// Only from local
	public transient LatLng mGeoPoint;
	/**
	 * Stays 0 until set; below 1000 it is shown as is, otherwise divided by 1000.
	 */
	public transient double mDistance;

	public static final int STATUS_WEBORDER_NO = 0;
	public static final int STATUS_WEBORDER_ACTIVE = 1;
	public static final int STATUS_WEBORDER_SOON = 2;
	public static final int STATUS_WEBORDER_OFF = 3;

	public Store() {
	};

	public Store(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@JsonIgnore
	public String getFormattedDistance(Context ctx) {
		String distTxt;
		// Example: 850 is formatted with the low-distance string as 850, while 2500 uses the
		// high-distance string with 2.5; the surrounding text comes from those string resources.
		if (mDistance < 1000) {
			distTxt = String.format(ctx.getString(R.string.low_dist_format),
					mDistance);
		} else {
			distTxt = String.format(ctx.getString(R.string.high_dist_format),
					mDistance / 1000d);
		}
		return distTxt;
	}

	@JsonIgnore
	public String getFormattedPhone() {
		// phone must not be null, because length() is called on it.
		String tmp = this.phone;
		String res = null;

		int len = tmp.length();
		// Ten characters become five pairs, so 0123456789 gives 01 23 45 67 89, while thirteen
		// give a five-character prefix and four pairs, so 0033123456789 gives 00331 23 45 67 89;
		// any other length returns null.
		if (len == 10) {
			res = String.format("%s %s %s %s %s", tmp.subSequence(0, 2),
					tmp.subSequence(2, 4), tmp.subSequence(4, 6),
					tmp.subSequence(6, 8), tmp.subSequence(8, 10));
		} else if (len == 13) {
			res = String.format("%s %s %s %s %s", tmp.subSequence(0, 5),
					tmp.subSequence(5, 7), tmp.subSequence(7, 9),
					tmp.subSequence(9, 11), tmp.subSequence(11, 13));
		}
		return res;
	}

	@Override
	@JsonIgnore
	public double getLatitude() {
		return this.lat;
	}

	@Override
	@JsonIgnore
	public double getLongitude() {
		return this.lng;
	}

	@Override
	@JsonIgnore
	public double getDistance() {
		return mDistance;
	}

	@Override
	@JsonIgnore
	public void setDistance(double distance) {
		mDistance = distance;
	}

	/**
	 * Call after lat and lng are filled, and again if they change, because mGeoPoint does not
	 * follow later changes to them.
	 */
	public void init() {
		mGeoPoint = new LatLng(lat, lng);
	}

	public boolean isWebOrderAvailable() {
		return iswo;
	}

	public boolean isWebOrderSoon() {
		if (this.status == STATUS_WEBORDER_SOON)
			return true;
		return false;
	}

	/**
	 * Web-order stores come before the others, and stores in the same group are in ascending
	 * mDistance, so a web-order store at 5000 sorts ahead of a plain store at 100.
	 */
	public static class StoreComparator implements Comparator<Store> {

		@Override
		public int compare(Store s1, Store s2) {
			int res;
			if (s1.isWebOrderAvailable() && s2.isWebOrderAvailable()) {
				res = Double.compare(s1.mDistance, s2.mDistance);
			} else if (!s1.isWebOrderAvailable()) {
				if (s2.isWebOrderAvailable()) {
					// s2 should be first
					res = 1;
				} else {
					res = Double.compare(s1.mDistance, s2.mDistance);
				}
			} else {
				// only s1 has a web order
				res = -1;
			}
			return res;
		}
	}

	/**
	 * Joins each entry's text with newlines and no trailing newline, so two entries A and B give
	 * A, a newline, then B; an empty list gives an empty string and the list must not be null.
	 */
	public String getScheculefromArraySchedule(ArrayList<Schedule> m_schedule) {
		String res = "";

		if (m_schedule.size() == 0)
			res = "";
		else {
			StringBuilder temp_sc = new StringBuilder();
			for (int i = 0; i < m_schedule.size(); i++) {

				if (i != 0)
					temp_sc.append("\n");

				temp_sc.append((m_schedule.get(i)).getText());
			}
			res = temp_sc.toString();
		}
		return res;
	}

}

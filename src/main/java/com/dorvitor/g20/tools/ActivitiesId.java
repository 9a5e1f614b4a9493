/*
 * Integer codes, one per screen of the app, kept as implicitly static constants on an interface.
 * Classes can refer to them by name or implement the interface to use them unqualified; the values
 * start at 1001.
 */
package com.dorvitor.g20.tools;

public interface ActivitiesId {
	public static final int HOME          =1001;
	public static final int STORESLIST    =1002;
	public static final int STOREDETAILS  =1003;
	public static final int MAP           =1004;
	public static final int LOGIN         =1005;
	public static final int CREATEACCOUNT =1006;
	public static final int ORDERING      =1006;
	public static final int ACCOUNT       =1007;
	public static final int FINISHED      =1008;
	public static final int ORDERSUMMARY  =1009;
	public static final int ORDERDETAILS  =1010;
	public static final int ADS           =1011;
	public static final int TOU           =1012;
	public static final int FAVORITE      =1013;
	public static final int PAYBOX        =1014;
	public static final int PROMO         =1015;
	public static final int TOR           =1016;
}

/*
 * Integer status codes shared by the requests and callbacks: OK is 0, the negative codes describe
 * cache, connectivity and parse failures, and the five- and six-digit codes are the errno values
 * carried in server answers, grouped by service.
 */
package com.dorvitor.android.platform;

public class Errno
{
    // GENERAL ERROR CODES
	public static final int OK                              = 0;

	/**
	 * Set by the cached callbacks when the cache file cannot be restored; the first time only
	 * triggers one resubmission, and a repeat reaches onError with this code.
	 */
	public static final int ERR_CORRUPTED_CACHE             = -3;
	/**
	 * When a cached callback's onError leaves this code unhandled, the callback loads the stored
	 * cache file and reports success if that works.
	 */
	public static final int ERR_NO_CONNECTIVITY             = -2;
	/**
	 * Given when an answer cannot be parsed, or when a JSONObject answer lacks an integer cid.
	 */
	public static final int ERR_CORRUPTED_DATA              = -1;

	public static final int ERR_BAD_PARAMETER               = 30001;
	public static final int ERR_BAD_LANG                    = 30003;
	public static final int ERR_BAD_APP_VERSION             = 30004;
	public static final int ERR_SESSION_EXPIRED             = 30005;
	/**
	 * Sits below the other codes of this group in value although it is listed after them.
	 */
	public static final int ERR_GENERIC                     = 30000;
	
	public static final int ERR_DOPAY_CANCELED              = 32002;
	public static final int ERR_DOPAY_PENDING               = 32003;

	// Menu fetching request error codes
	public static final int ERR_GETMENU_STORE_NOT_OPEN      = 31301;
	public static final int ERR_GETMENU_UNKNOWN_STORE       = 31302;
	public static final int ERR_GETMENU_UNKNOWN_LOC         = 31303;

	// Vouchers
	public static final int ERR_VOUCHERS_INVALID_SID        = 32801;
	public static final int ERR_VOUCHERS_INVALID_BASKET     = 32802;
	public static final int ERR_VOUCHERS_EMPTY_BASKET       = 32803;
	public static final int ERR_VOUCHERS_UNKNOWN_STORE      = 32804;
	public static final int ERR_VOUCHERS_STORE_MISMATCH     = 32805;
	public static final int ERR_VOUCHERS_NOT_SUBSCRIBED     = 32806;
	public static final int ERR_VOUCHERS_NOT_FAV_STORE      = 32807;
	
	// Get last order error codes
	public static final int ERR_GETORDER_INVALID_SID        = 32401;
	public static final int ERR_GETORDER_INVALID_HISTORY_ID = 32402;
	
	// Post basket error codes
	public static final int ERR_POSTBASKET_INVALID_CART     = 31601;
	public static final int ERR_POSTBASKET_MAX_AMOUNT       = 31602;
	
	// Login / Logout error codes
	public static final int ERR_LOGIN_PWD_MISMATCH          = 32601;
	public static final int ERR_LOGIN_INVALID_SID           = 32602;
	public static final int ERR_LOGIN_INVALID_TOKEN         = 33001;
	public static final int ERR_LOGIN_NOT_KEEP_ALIVE_USER   = 33002;
	
	// Account error codes
	public static final int ERR_ACCOUNT_EXIST               = 32501;
	public static final int ERR_ACCOUNT_CREATION            = 32502;
	public static final int ERR_UNKNOWN_ACCOUNT             = 32701;
	
	// Account update errors
	public static final int ERR_UPDATE_ACC_INVALID_SID      = 32901;
	public static final int ERR_UPDATE_ACC_ACCOUNT_EXIST    = 32902;
	/**
	 * These two codes have six digits, unlike the rest of the server codes.
	 */
	public static final int ERR_UPDATE_ACC_CHANGE_LOGIN_PASSWORD_ERROR  = 310706;
	public static final int ERR_UPDATE_ACC_CHANGE_LOGIN_INVALID_SID  = 310703;
}

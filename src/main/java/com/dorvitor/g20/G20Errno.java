/*
 * Integer error codes in the 34001–34010 range, for session id problems, card request outcomes and
 * an invalid card. No codes are defined between 34006 and 34010.
 */
package com.dorvitor.g20;

public interface G20Errno {
	public static final int MISSING_SESSION_ID = 34001;
	public static final int INVALID_SESSION_ID = 34002;

	public static final int ALREADY_CARD_REQUESTED = 34003;
	public static final int ALREADY_HAD_CARD = 34004;
	public static final int CANT_CREATE_REQUEST = 34005;
	public static final int UNKNOWN_ERROR = 34006;
	
	
	public static final int ERR_CARD_INVALID = 34010;	
}

/*
 * Static state shared across screens, adding app data to the platform session: the current user,
 * order, catalog and store, payment settings, image base URLs and promo flags. Everything is held
 * in memory only, except the teaser flag, which is stored in DBSharedPreferences and survives
 * restarts.
 */
package com.dorvitor.g20.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.g20.data.Categories;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.data.PayingMethod;
import com.dorvitor.g20.data.UserProfile;

import java.util.ArrayList;

public class SessionManager extends com.dorvitor.android.platform.SessionManager {
	public static UserProfile curUser = null;
	public static Order curOrder = null;
	public static MenuNode curCatalog = null;
	public static String host;
	public static int statusBarHeight;
	public static int actionBarHeight;
	public static Categories categories = null;
	public static int currentLogo = 0;
	public static int currentId = -1;
	/**
	 * Extra text added to a product.
	 */
	public static String mentions = ""; //supplement de focus à une prod
	public static int curStoreID = -1;
	/**
	 * An order the user picked, waiting for login to be confirmed.
	 */
	public static Order waitingOrder =null; //cmd choisie attendant confirmation login
	public static String remarks = null;
	public static int wantOCP = -1;
	public static int enabledOCP = -1;
	public static String paymentURL = null;
	public static int paymentID = -1;
	public static ArrayList<PayingMethod> paymentMethodsList;
	public static ArrayList<String> imgBaseUrls;
	public static Drawable currentDrawable;
	
	public static Order choosenHistOrder=null;
	public static boolean wantPromo = true;
	public final static String HAD_DISP_TEASER = "had_disp_teaser";
	public static Runnable promoAddRun = null;
	
	/**
	 * The flag defaults to false until setHasAlreadyDisplayedTeaser stores true; nothing here
	 * resets it.
	 */
	public static boolean hasAlreadyDisplayedTeaser(Context ctx) {
		return DBSharedPreferences.getInstance(ctx).getBoolean(HAD_DISP_TEASER, false);
	}
	public static void setHasAlreadyDisplayedTeaser(Context ctx) {
		DBSharedPreferences.getInstance(ctx).putBoolean(HAD_DISP_TEASER, true); 
	}
	/**
	 * A promo applies only when promos are wanted, a user is set and that user's loyalty check
	 * passes. With no current user, the result is false.
	 */
	public static boolean isUserPromoValid() {
		return (wantPromo && (curUser != null) && curUser.isLoyaltyOK());
	}
	/**
	 * The cart is reset before the reference is dropped, so whoever still holds that order object
	 * sees it emptied. The catalog is cleared as well.
	 */
	public static void resetCurOrder() {
		curCatalog = null;
		if (curOrder != null)
			curOrder.resetCart();
		curOrder =null;
	}
}

package com.dorvitor.android.tools;

import android.content.Context;
import android.location.LocationManager;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.util.List;

public class LocationTools {

    private static LocationInfo mLocation = null;
    private static LocationManager mManager = null;

    /**
     * Checks if the user can be localized
     * 
     * @param context
     *            App context
     * @return true if a non-passive location provider is enabled
     */
    public static boolean canGetLocation(Context context) {
        boolean result = false;
        // The manager obtained from the first context is kept for all later calls.
        if (mManager == null) {
            mManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        List<String> list = mManager.getAllProviders();
        for (String str : list) {
            // The passive provider only relays fixes that other providers produce, so it does not
            // count.
            if (str.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER))
                continue;
            result = mManager.isProviderEnabled(str);
            ALog.d("LocationTools", "provider " + str + " is available : "
                    + result);
            // Stops at the first enabled provider. With no providers at all, the result is false.
            if (result == true) {
                break;
            }
        }
        return result;
    }

    /**
     * Get a location info
     * 
     * @param context
     *            Context of the application
     * @return The location information
     */
    public static LocationInfo getLastKnownLocation(Context context) {
        // All callers share one LocationInfo. Each call refreshes it in place, so earlier callers
        // also see the update.
        if (mLocation == null) {
            mLocation = new LocationInfo(context);
        } else {
            mLocation.refresh(context);
        }
        return mLocation;
    }
}

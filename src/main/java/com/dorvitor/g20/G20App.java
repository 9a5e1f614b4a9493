/*
 * Application subclass that loads configuration from a raw resource at start-up. It then starts
 * the location library and asks it for an immediate location update. When the system reports low
 * memory, it empties the shared bitmap cache.
 */
package com.dorvitor.g20;

import android.app.Application;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.BitmapManager;
import com.dorvitor.android.tools.Configuration;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

public class G20App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Configuration.init(getApplicationContext(), R.raw.config);
        
        // An IllegalArgumentException here is logged as a missing location provider and swallowed,
        // so start-up goes on without location.
        try {
            LocationLibrary.initialiseLibrary(getBaseContext(), "com.dorvitor.g20");
            LocationLibrary.forceLocationUpdate(getBaseContext());
        }
        catch (IllegalArgumentException e) {
            ALog.d(this, "can't get location : no provider");
        }
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	BitmapManager.INSTANCE.clearCache();
    }
}

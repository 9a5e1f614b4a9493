package com.dorvitor.android.tools;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Class used to retrieve configuration parameters
 * 
 */
public class Configuration {

	/*
	 * Singleton definition
	 */
	private static Configuration mInstance = null;

	private Configuration(Context ctx, int resource) {
		InputStream inputStream = ctx.getResources()
				.openRawResource(resource);		
		Properties properties = new Properties();
		try {
			properties.load(inputStream);
			// A missing key leaves its field null. An IOException leaves both fields null and is
			// only logged.
			mBaseURL = properties.getProperty("ws_base_url");
            mSecureURL = properties.getProperty("ws_base_secure_url");
		} catch (IOException e) {
			ALog.e(this, e.toString());
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Init the configuration
	 * 
	 * @param ctx Context used to retrieve the configuration file
	 * @param configuration_id Resource id of the configuration file
	 */
	public static void init(Context ctx, int configuration_id) {
		// Only the first call reads a file. Later calls change nothing, even with another resource
		// id.
		if (mInstance == null)
			mInstance = new Configuration(ctx, configuration_id);
	}

	/**
	 * @return WS base URL http://xxxx.xxx/
	 */
	public static String getBaseUrl() throws Exception {
		// Throws until init has run. After that it can still return null.
		if (mInstance == null)
			throw new Exception(
					"Configuration not initialized, call Configuration.init() first");
		return mInstance.mBaseURL;
	}

	/**
     * @return WS base secure URL https://xxxx.xxx/
     */
    public static String getSecureUrl() throws Exception {
        if (mInstance == null)
            throw new Exception(
                    "Configuration not initialized, call Configuration.init() first");
        return mInstance.mSecureURL;
    }

	/**
	 * Base web service URL
	 */
	private String mBaseURL;
	
	/**
     * Secure Base web service URL
     */
    private String mSecureURL;
}

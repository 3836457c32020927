/*
 * Static entry points that hand the app's credentials and API key on to AppConfig.
 */
package com.estimote.coresdk.common.config;

import android.content.Context;

/**
 * Sets up the SDK's cloud access: the app's id and token, and the Google API key that Eddystone
 * EID lookups use.
 */
public class EstimoteSDK {

    public static void initialize(Context applicationContext, String appId, String appToken) {
        // Passes the application context whichever Context the caller supplies, such as an
        // activity.
        AppConfig.initialize(applicationContext.getApplicationContext(), appId, appToken);
    }

    public static void setGoogleApiKey(String key) {
        AppConfig.setAppKey(key);
    }
}

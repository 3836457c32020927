/*
 * Holds SDK-wide settings in static fields: the application context, app id, token and key, plus
 * three feature flags. Until initialize runs, the getters return null and every flag is false.
 * initialize sets the context and credentials together and turns all three flags on.
 */
package com.estimote.coresdk.common.config;

import android.content.Context;

public class AppConfig {

    private static boolean loggingEnabled;

    private static boolean cloudEnabled;

    private static boolean scanningEnabled;

    private static Context context;

    private static String appId;

    private static String appToken;

    private static String appKey;

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static boolean isCloudEnabled() {
        return cloudEnabled;
    }

    public static boolean isScanningEnabled() {
        return scanningEnabled;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppToken() {
        return appToken;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * Called by EstimoteSDK.initialize: the cloud, analytics and their location data run from then on.
     */
    static void initialize(Context applicationContext, String id, String token) {
        context = applicationContext;
        appId = id;
        appToken = token;
        cloudEnabled = true;
        loggingEnabled = true;
        scanningEnabled = true;
    }

    /**
     * The app key is set separately and stays null unless this is called, because initialize does
     * not touch it.
     */
    static void setAppKey(String key) {
        appKey = key;
    }
}

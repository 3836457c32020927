/*
 * Forwards all SDK logging to android.util.Log under a single tag. It offers short aliases (d, e),
 * flag-gated debug output, and wrappers for the warn, error, exception and wtf levels, all of
 * which end in one Log call.
 */
package com.estimote.coresdk.common.cache;

import android.util.Log;

/**
 * The SDK's log, written to Android's log under one tag. The debug(boolean, ...) and
 * log(boolean, ...) forms write only when their flag is set.
 */
public class Logger {

    private static final String TAG = "EstimoteSDK";

    public static void debug(boolean enabled, String message) {
        if (enabled) {
            debug(message);
        }
    }

    /**
     * Behaves the same as debug(enabled, message): the flag decides whether anything is written at
     * debug level.
     */
    public static void log(boolean enabled, String message) {
        debug(enabled, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message) {
        error(message);
    }

    /**
     * The cause's stack trace goes to the log along with the message.
     */
    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    public static void exception(String message, Throwable cause) {
        error(message, cause);
    }

    /**
     * Uses Log.wtf, the level Android reserves for conditions that should never happen.
     */
    public static void critical(String message) {
        Log.wtf(TAG, message);
    }

    /**
     * Logs at warning level, exactly as warn does.
     */
    public static void alert(String message) {
        Log.w(TAG, message);
    }
}

/*
 * Each flag is read from shared preferences on every call, so a change takes effect on the next
 * check.
 */
package com.estimote.coresdk.common.config;

import android.content.Context;

/**
 * Switches for scanning behaviour, off unless set to true under their name in the app's
 * "estimote_feature_flags" preferences.
 */
public enum FeatureFlag {
    DISABLE_HARDWARE_FILTERING,
    DISABLE_BATCH_SCANNING,
    FORCE_OLD_SCANNING_API;

    public boolean isEnabled(Context context) {
        // The constant's name() is the preference key, so renaming a constant loses its stored
        // value and reads false.
        return context.getSharedPreferences("estimote_feature_flags", Context.MODE_PRIVATE).getBoolean(name(), false);
    }
}

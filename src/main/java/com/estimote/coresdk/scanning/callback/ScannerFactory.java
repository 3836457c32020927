package com.estimote.coresdk.scanning.callback;

import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.common.config.FeatureFlag;
import com.estimote.coresdk.scanning.scheduling.cycle.ScanCycleCallback;

/**
 * Provides {@link BleScanner} instances
 */
public class ScannerFactory {

    /**
     * Looks up current device's <code>apiLevel</code> to choose between returning a pre-Lollipop
     * or post-Lollipop of {@link BleScanner}
     *
     * @param apiLevel Current Android SDK level, as returned by {@link Build.VERSION#SDK_INT}.
     * @param context An Android {@link android.content.Context}.
     * @param callback Callback for each BLE advertisement packet or fatal error.
     * @return {@link BleScanner} instance that performs the BLE scanning work
     */
    public BleScanner createScanner(int apiLevel, Context context, ScanCycleCallback callback) {
        // API 21 and later use the newer scanner unless FORCE_OLD_SCANNING_API is enabled. The
        // Lollipop scanner stores its context, so it receives the application context.
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP && !FeatureFlag.FORCE_OLD_SCANNING_API.isEnabled(context)) {
            return new LollipopBleScanner(context.getApplicationContext(), callback);
        } else {
            return new LegacyBleScanner(context, callback);
        }
    }
}

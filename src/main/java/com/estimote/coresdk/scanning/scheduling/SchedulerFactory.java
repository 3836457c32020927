/*
 * Builds a new Scheduler wired to the given timer, BLE scanner, scan parameters and cycle callback
 * on every call.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.content.Context;

import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.scanning.callback.BleScanner;
import com.estimote.coresdk.scanning.device.ScanConfig;
import com.estimote.coresdk.scanning.settings.ScanParams;

public class SchedulerFactory {

    public Scheduler createScheduler(int apiLevel, Context context, ScanScheduler scanScheduler, BleScanner scanner,
                                     ScanParams scanParams, ScanConfig config, Clock clock,
                                     Scheduler.ScanCycleCallback callback) {
        // The Scheduler constructor is package-private, so code in other packages gets a Scheduler
        // through this factory.
        return new Scheduler(scanScheduler, scanner, scanParams, callback);
    }
}

/*
 * Drives the scan cycle with two Runnables that schedule each other through ScanScheduler.
 * startCycle starts the scanner and schedules endCycle after the scan period. endCycle stops the
 * scanner, reports the end of the cycle and, while running is set, schedules startCycle after the
 * wait time. start and updateScanParams both go through restart, which clears any pending steps
 * before beginning a cycle at once.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.scanning.callback.BleScanner;
import com.estimote.coresdk.scanning.settings.ScanParams;

/**
 * Cycles the BLE scanner: it scans for the scan period of the current parameters, reports the
 * end of the cycle, waits for the wait time and scans again, until stopped.
 */
public class Scheduler {

    /**
     * What the scheduler reports; the advertisements a scanner reports reach it as devices found.
     */
    public interface ScanCycleCallback extends com.estimote.coresdk.scanning.scheduling.cycle.ScanCycleCallback {

        /**
         * Receives the count of start failures in a row.
         */
        void setRetryCount(int retryCount);

        void onDeviceFound(BluetoothDevice device, int rssi, ScanData scanData, long timestamp);

        void onScanCycleCompleted();

        /**
         * Scanner reports are turned into onDeviceFound calls, so implementers handle only that
         * method.
         */
        @Override
        default void onDeviceScanned(BluetoothDevice device, int rssi, ScanData scanData, long timestampMillis) {
            onDeviceFound(device, rssi, scanData, timestampMillis);
        }

        @Override
        default void onScanError(int errorCode) {
            Logger.error("BLE scan failed: " + errorCode);
        }

        /**
         * The end of a batch needs no action here; the end of a cycle comes from endCycle.
         */
        @Override
        default void onBatchFinished() {
        }
    }

    public enum ScanTrigger {
        SYSTEM_ALARM
    }

    private final ScanScheduler timer;
    private final BleScanner scanner;
    private final ScanCycleCallback callback;
    private ScanParams params;
    private ScanPeriodData periods;
    private boolean running;
    private int failedStarts;

    private final Runnable startCycle = new Runnable() {
        @Override
        public void run() {
            // A failed start still schedules endCycle, so the cycle keeps going and tries again
            // after the wait. For example, three failures in a row report 1, 2 and 3, and the next
            // success resets the count.
            if (scanner.startScan(params)) {
                failedStarts = 0;
            } else {
                callback.setRetryCount(++failedStarts);
            }
            timer.schedule(endCycle, periods.scanPeriodMillis);
        }
    };

    private final Runnable endCycle = new Runnable() {
        @Override
        public void run() {
            scanner.stopScan();
            callback.onScanCycleCompleted();
            // Once running is cleared, no further cycle is scheduled; only restart sets it again.
            if (running) {
                timer.schedule(startCycle, periods.waitTimeMillis);
            }
        }
    };

    Scheduler(ScanScheduler timer, BleScanner scanner, ScanParams params, ScanCycleCallback callback) {
        this.timer = timer;
        this.scanner = scanner;
        this.callback = callback;
        this.params = params;
        // periods starts from the parameters, but setScanPeriodData or setScanPeriod can replace
        // it on its own.
        this.periods = params.getScanPeriods();
    }

    public void start(ScanTrigger trigger) {
        Logger.debug(false, "Scanning started by " + trigger);
        restart();
    }

    /**
     * Scanning goes on with these parameters, from a new cycle; true, as it is then scanning.
     */
    public boolean updateScanParams(ScanParams params) {
        // Both fields are replaced before restart, so the new cycle uses the new periods at once.
        this.params = params;
        this.periods = params.getScanPeriods();
        restart();
        return true;
    }

    /**
     * There is no restart here: the new periods are first used when the next step is scheduled.
     */
    public void setScanPeriodData(ScanPeriodData periods) {
        this.periods = periods;
    }

    public void setScanPeriod(long scanPeriodMillis) {
        // Keeps the current wait time. For example, periods of 1000/0 after setScanPeriod(2000)
        // become 2000/0, and reportDelay becomes 2000 too.
        this.periods = new ScanPeriodData(scanPeriodMillis, periods.waitTimeMillis);
    }

    public void stop() {
        running = false;
        // Both steps are cancelled because either one may be pending, depending on which phase the
        // cycle is in.
        timer.cancel(startCycle);
        timer.cancel(endCycle);
        scanner.stopScan();
    }

    public void destroy() {
        stop();
        // destroy stops first, so no pending step can reach the scanner after the scanner is
        // destroyed.
        scanner.destroy();
    }

    private void restart() {
        stop();
        running = true;
        // Runs the first step directly on the caller's thread, not through the handler, so the
        // scan begins before restart returns.
        startCycle.run();
    }
}

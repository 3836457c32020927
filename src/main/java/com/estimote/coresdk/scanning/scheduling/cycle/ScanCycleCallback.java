/*
 * The callback a BLE scanner calls for each advertisement, for each finished batch and on failure.
 * Scheduler.ScanCycleCallback extends it with cycle events.
 */
package com.estimote.coresdk.scanning.scheduling.cycle;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.internal.ble.ScanData;

/**
 * What a BLE scanner reports: each advertisement, the end of a batch of results, and a failure.
 */
public interface ScanCycleCallback {

    void onDeviceScanned(BluetoothDevice device, int rssi, ScanData scanData, long timestampMillis);

    void onScanError(int errorCode);

    void onBatchFinished();
}

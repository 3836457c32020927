package com.estimote.coresdk.scanning.callback;

import com.estimote.coresdk.scanning.settings.ScanParams;

/**
 * Defines API for BLE scanning, regardless of the vendored Android API.
 */
public interface BleScanner {

    /**
     * Stops the current BLE scan.
     */
    void stopScan();

    /**
     * Destroys this scanner.
     */
    void destroy();

    /**
     * Starts to scan the BLE using the provided parameters.
     *
     * @param request Scanning parameters.
     * @return true if the scan was successfully started, false otherwise
     */
    boolean startScan(ScanParams request);

    /**
     * Requests for flushing the current scan results.
     */
    void flushBatch();

    /**
     * Checks if this device is capable of async, buffered BLE scanning.
     *
     * @return true if this device supports buffered scan, false otherwise
     */
    boolean isBatchScanning();
}

/*
 * Runs BLE scans through the BluetoothAdapter startLeScan and stopLeScan calls and forwards each
 * packet to a ScanCycleCallback. The constructor leaves the adapter and listener null when the
 * device lacks Bluetooth LE or no BluetoothManager is returned. Later calls check for that case. A
 * started flag blocks a second start until stopScan clears it. Batching is not offered, so
 * flushBatch does nothing and isBatchScanning returns false.
 */
package com.estimote.coresdk.scanning.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.scanning.scheduling.cycle.ScanCycleCallback;
import com.estimote.coresdk.scanning.settings.ScanParams;

import static com.estimote.coresdk.common.cache.Preconditions.checkNotNull;

/**
 * Implementation of {@link BleScanner} for pre-Lollipop devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class LegacyBleScanner implements BleScanner {

    private final BluetoothAdapter adapter;
    private final LeScanListener leCallback;

    private final ScanCycleCallback callback;
    /**
     * Set only after startLeScan reports success. Cleared by stopScan even when stopping throws.
     */
    private boolean started;

    LegacyBleScanner(Context context, ScanCycleCallback callback) {
        checkNotNull(context, "context == null");
        this.callback = checkNotNull(callback, "callback == null");
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.adapter = null;
            this.leCallback = null;
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
            leCallback = new LeScanListener();
        } else {
            adapter = null;
            leCallback = null;
        }
    }

    @Override
    public void stopScan() {
        try {
            // Cleared before the adapter call, so a throwing stopLeScan still lets the next
            // startScan proceed.
            started = false;
            if (adapter != null) {
                adapter.stopLeScan(leCallback);
                Logger.debug(false, "Stopped BLE scan");
            }
        } catch (Exception e) {
            Logger.exception("BluetoothAdapter throws unexpected exception", e);
        }
    }

    @Override
    public boolean startScan(ScanParams params) {
        if (started) {
            return false;
        }
        if (adapter == null) {
            Logger.warn("No bluetooth adapter on this device, not starting scanning.");
            return false;
        }
        // State and the enabled flag are checked separately. Either one blocks the start, and
        // neither case calls onScanError.
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            Logger.warn("Bluetooth is off, not starting scanning");
            return false;
        }
        if (!adapter.isEnabled()) {
            Logger.warn("Bluetooth is disabled, not starting scanning");
            return false;
        }

        if (adapter.startLeScan(leCallback)) {
            Logger.debug(false, "Started BLE scan.");
            started = true;
            return true;
        } else {
            Logger.critical("Bluetooth adapter did not start le scan");
            // Only a refusal by the adapter is reported through onScanError. The earlier guards
            // just return false.
            callback.onScanError(-1);
            return false;
        }
    }

    @Override
    public boolean isBatchScanning() {
        return false;
    }

    @Override
    public void destroy() {
        stopScan();
    }

    @Override
    public void flushBatch() {
    }

    private class LeScanListener implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The arrival time comes from elapsedRealtime, milliseconds since boot, because this
            // callback passes no timestamp. The raw record is parsed into ScanData here.
            callback.onDeviceScanned(device, rssi, ScanData.parse(scanRecord), SystemClock.elapsedRealtime());
        }
    }
}

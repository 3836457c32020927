/*
 * Runs BLE scans with the BluetoothLeScanner API and forwards single results, batches and errors
 * to a ScanCycleCallback. A two-value ScanState guards start and stop, which are both
 * synchronized. The last ScanParams is kept so a failed scan can be started again. Hardware
 * filters and offloaded batching are used only when the adapter, the feature flags and DeviceUtils
 * all allow them. Error -99 turns hardware filtering off for the rest of the instance's life.
 * Without Bluetooth LE the adapter, scanner and callback stay null and state is never set, so
 * startScan returns false at the adapter check.
 */
package com.estimote.coresdk.scanning.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.base.util.ObjectUtils;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.common.config.FeatureFlag;
import com.estimote.coresdk.scanning.filter.FilterBuilder;
import com.estimote.coresdk.scanning.device.DeviceUtils;
import com.estimote.coresdk.scanning.scheduling.cycle.ScanCycleCallback;
import com.estimote.coresdk.scanning.settings.ScanParams;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.estimote.coresdk.common.cache.Preconditions.checkNotNull;

/**
 * Implementation for post-Lollipop devices.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopBleScanner implements BleScanner {

    private final Context context;
    private final BluetoothAdapter adapter;
    private final ScanCallback scanCallback;
    protected final ScanCycleCallback callback;
    /**
     * SCANNING is set only after scanner.startScan returned without throwing.
     */
    private ScanState state;
    private boolean batchingSupported;
    private boolean hardwareFilteringDisabled;
    /**
     * Holds the code of the latest failure, so a repeated onScanFailed with the same code is acted
     * on once. startScan resets it to null.
     */
    private Integer lastErrorCode;
    /**
     * Saved only after a successful start. restartScan and the -99 retry reuse it.
     */
    private ScanParams request;
    /**
     * May stay null after construction when the adapter gives no scanner. startScan asks the
     * adapter again before giving up.
     */
    private BluetoothLeScanner scanner;
    /**
     * Elapsed-realtime of the previous batch, used only to log the gap between batches. The value
     * 0 means no batch has arrived yet.
     */
    private long lastBatchTime = 0;

    LollipopBleScanner(Context context, ScanCycleCallback callback) {
        this.context = checkNotNull(context, "context == null");
        this.callback = checkNotNull(callback, "callback == null");

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.info("No Bluetooth LE on this device.");
            this.adapter = null;
            this.scanner = null;
            this.scanCallback = null;
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        scanner = null;
        if (adapter != null) {
            scanner = adapter.getBluetoothLeScanner();
        }

        batchingSupported = checkBatchSupport(context);
        scanCallback = createScanCallback();
        state = ScanState.NOT_SCANNING;
    }

    private ScanData toScanData(ScanRecord scanRecord) {
        byte[] record = scanRecord.getBytes();
        return ScanData.parse(record);
    }

    private List<ScanFilter> buildFilters(FilterBuilder requestFilters) {
        // Hardware filtering needs every one of these conditions to hold. If any fails, an empty
        // list is returned and the scan receives every advertisement unfiltered.
        boolean hardwareFiltering = adapter
                != null
                && !isBluetoothOff()
                && adapter.isOffloadedFilteringSupported()
                && !FeatureFlag.DISABLE_HARDWARE_FILTERING.isEnabled(context)
                && !hardwareFilteringDisabled && DeviceUtils.supportsHardwareFiltering();
        if (!hardwareFiltering) {
            return Collections.emptyList();
        }

        return requestFilters.build();
    }

    private void setState(ScanState state) {
        Logger.debug(false, "Changing state from " + this.state + " to " + state);
        this.state = state;
    }

    private boolean checkBatchSupport(Context context) {
        boolean result = false;
        if (adapter != null) {
            try {
                // A NullPointerException from the adapter is read as no batching support, leaving
                // result false.
                result = adapter.isOffloadedScanBatchingSupported()
                        && !FeatureFlag.DISABLE_BATCH_SCANNING.isEnabled(context) && DeviceUtils.supportsBatchScanning();
            } catch (NullPointerException e) {
            }
        }
        return result;
    }

    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                Logger.debug(false, "BluetoothAdapter => onBatchScanResults: results = " + results.size() + "elapsed time =  " + (SystemClock.elapsedRealtime() - lastBatchTime));
                lastBatchTime = SystemClock.elapsedRealtime();

                for (ScanResult result : results) {
                    callback.onDeviceScanned(result.getDevice(), result.getRssi(),
                            toScanData(result.getScanRecord()),
                            TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
                }
                // onBatchFinished fires only when the batch held at least one result.
                if (!results.isEmpty()) {
                    callback.onBatchFinished();
                }
            }

            @Override
            public void onScanFailed(int error) {
                Logger.debug(false, "BluetoothAdapter => onScanFailed: " + error);
                // State is reset first so the retry below is not blocked by the SCANNING guard in
                // startScan.
                setState(ScanState.NOT_SCANNING);
                // The first failure after a start always passes this check, because startScan set
                // lastErrorCode to null.
                if (ObjectUtils.equal(lastErrorCode, error)) {
                    return;
                }
                lastErrorCode = error;
                Logger.error("Unable to start BLE scanning. Error code: " + error);
                // -99 is handled here by switching hardware filters off and starting the failed
                // scan again without them. It is not forwarded to onScanError.
                if (error == -99) {
                    Logger.warn("Detected hardware filters problem (too many filters). Switching hardware filters off.");
                    hardwareFilteringDisabled = true;
                    startScan(request);
                } else {
                    callback.onScanError(-1);
                }
            }

            @Override
            public void onScanResult(int type, ScanResult result) {
                callback.onDeviceScanned(result.getDevice(), result.getRssi(), toScanData(result.getScanRecord()),
                        TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
            }
        };
    }

    private void restartScan() {
        // Does nothing unless currently scanning. It restarts with the stored request.
        if (state == ScanState.SCANNING) {
            Logger.debug(false, "Restarting BLE scan");
            stopScan();
            startScan(request);
        }
    }

    private boolean isBluetoothOff() {
        try {
            // Returns true when the adapter is missing, disabled or not in STATE_ON. If querying
            // the adapter throws, Bluetooth is reported as on.
            return !(adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON);
        } catch (Exception ignore) {
            return false;
        }
    }

    @Override
    public synchronized void stopScan() {
        // A stopped scanner makes this call a no-op. A null state, the case without BLE, falls
        // through and ends as NOT_SCANNING.
        if (state == ScanState.NOT_SCANNING) {
            return;
        }

        try {
            // The native stop is tried only while Bluetooth is on. Otherwise the state is just
            // marked stopped.
            if (state == ScanState.SCANNING && scanner != null && adapter != null
                    && !isBluetoothOff() && adapter.getState() == BluetoothAdapter.STATE_ON) {
                // Pending batched results are flushed before stopping so they still reach the
                // callback.
                flushBatch();
                scanner.stopScan(scanCallback);
                Logger.debug(false, "Stopped BLE scan");
            }
        } catch (Exception e) {
            Logger.exception("BluetoothAdapter throws unexpected exception", e);
        }

        // Reached even when the stop call threw, so the scanner can always be started again.
        setState(ScanState.NOT_SCANNING);
    }

    @Override
    public synchronized boolean startScan(ScanParams scanParams) {
        if (state == ScanState.SCANNING) {
            Logger.debug(false, "Started scan, but it is currently scanning. NO-OP");
            return false;
        }

        if (adapter == null) {
            Logger.warn("No bluetooth adapter on this device, not starting scanning.");
            return false;
        }
        if (isBluetoothOff()) {
            Logger.warn("Bluetooth is off, not starting scanning");
            return false;
        }
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }
        if (scanner == null) {
            Logger.warn("Bluetooth is disabled, not starting scanning");
            return false;
        }

        try {
            lastErrorCode = null;
            // Filters are rebuilt on every start. After -99 has set hardwareFilteringDisabled, the
            // retry builds an empty list.
            List<ScanFilter> filters = buildFilters(scanParams.getFilters());
            // The batching support decided at construction is passed into the scan settings.
            ScanSettings settings = scanParams.createSettings(batchingSupported);

            Logger.debug(false, "Starting scan with " + filters.size() + " filters and " + scanParams.toString());
            scanner.startScan(filters, settings, scanCallback);

            request = scanParams;
            Logger.debug(false, "Started BLE scan.");
        } catch (Exception e) {
            Logger.exception("Bluetooth is off, not starting scanning", e);
            // Any exception while building filters or settings, or while starting, is reported as
            // error -1. The state stays NOT_SCANNING.
            callback.onScanError(-1);
            return false;
        }
        setState(ScanState.SCANNING);
        return true;
    }

    @Override
    public void destroy() {
        stopScan();
        Logger.debug(false, "Destroyed.");
    }

    @Override
    public void flushBatch() {
        // Acts only when batching is supported. Otherwise the call does nothing.
        if (batchingSupported && scanCallback != null) {
            Logger.warn("Flushing pending batch scan.");
            scanner.flushPendingScanResults(scanCallback);
        }
    }

    @Override
    public boolean isBatchScanning() {
        return batchingSupported;
    }

    private enum ScanState {
        SCANNING,
        NOT_SCANNING
    }
}

package com.renbevik.dhvac.unosense.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio side of the device stand-ins: every advertising interval it hands one advertisement
 * to the LE scans running on Robolectric's scanner shadow whose filters let it through, as a
 * device's packets reach a phone, after the scan has started.
 */
class Advertiser {

    private static final long ADVERTISING_INTERVAL_MILLIS = 500;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] record;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int rssi;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                    SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    // Always reported as an all-matches result, whatever callback type the scan's
                    // settings ask for.
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            // A fixed 500 ms period; a real advertiser adds a random delay of up to 10 ms to each
            // interval.
            main.postDelayed(this, ADVERTISING_INTERVAL_MILLIS);
        }
    };

    Advertiser(BluetoothAdapter adapter, BluetoothDevice device, byte[] record) {
        this.adapter = adapter;
        this.device = device;
        this.record = record;
    }

    /** A scan with no filters sees every advertisement, else those that one of its filters lets through. */
    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    void start(int rssi) {
        this.rssi = rssi;
        main.removeCallbacks(advertise);
        main.post(advertise);
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    void stop() {
        main.removeCallbacks(advertise);
    }
}

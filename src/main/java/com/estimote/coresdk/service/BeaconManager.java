/*
 * Builds one ScanService on the application context and forwards region commands and scan periods
 * to it. Listeners are stored straight into the service's fields, so a newly set listener is used
 * for the next delivery. connect only posts the ready callback to the main looper.
 */
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.scanning.device.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.List;

/**
 * The app's entry to beacon scanning: monitors regions (entering and leaving them) and ranges
 * them (the beacons in them, each scan cycle). Listeners are called on the main thread.
 */
public class BeaconManager {

    public interface BeaconMonitoringListener {
        void onEnteredRegion(BeaconRegion region, List<Beacon> beacons);

        void onExitedRegion(BeaconRegion region);
    }

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final ScanService service;

    public BeaconManager(Context context) {
        // Only the application context reaches the service, so a short-lived caller context is not
        // kept.
        service = new ScanService(context.getApplicationContext());
    }

    /**
     * Foreground scan cycle: scan for scanPeriodMillis, then wait for waitTimeMillis.
     */
    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        // ScanService applies the change straight away when any region is being watched.
        service.setScanPeriods(ScanType.FOREGROUND, new ScanPeriodData(scanPeriodMillis, waitTimeMillis));
    }

    /**
     * Background scan cycle: scan for scanPeriodMillis, then wait for waitTimeMillis.
     */
    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        service.setScanPeriods(ScanType.BACKGROUND, new ScanPeriodData(scanPeriodMillis, waitTimeMillis));
    }

    public void setMonitoringListener(BeaconMonitoringListener listener) {
        service.monitoringListener = listener;
    }

    public void setRangingListener(BeaconRangingListener listener) {
        service.rangingListener = listener;
    }

    public void connect(final ServiceReadyCallback callback) {
        // The callback always runs later on the main thread, after connect returns, because it is
        // only posted.
        new Handler(Looper.getMainLooper()).post(callback::onServiceReady);
    }

    public void startMonitoring(BeaconRegion region) {
        service.startMonitoring(region);
    }

    public void stopMonitoring(String regionId) {
        // Monitoring is stopped by region id, while stopRanging takes the region and uses its
        // identifier.
        service.stopMonitoring(regionId);
    }

    public void startRanging(BeaconRegion region) {
        service.startRanging(region);
    }

    public void stopRanging(BeaconRegion region) {
        service.stopRanging(region);
    }
}

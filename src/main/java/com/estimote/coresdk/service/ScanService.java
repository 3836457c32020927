/*
 * Owns the scanning chain and its state. Each region command goes to the dispatcher and is
 * followed by updateScanning, which stops the controller when nothing is watched. Otherwise
 * updateScanning picks the foreground or background periods and pushes fresh parameters. The
 * controller reports each device, each retry and each cycle end back here. Packets pass through
 * the packet scanner into the dispatcher, and region reports come back through the deliver
 * methods, which post them to the main thread. scanType remembers the last state used; null forces
 * the next update to record the periods again.
 */
package com.estimote.coresdk.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.cloud.api.EstimoteCloudClient;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.common.requirements.RequirementsChecker;
import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.observation.analytics.AnalyticsProvider;
import com.estimote.coresdk.observation.dispatch.RegionDispatcher;
import com.estimote.coresdk.observation.dispatch.RegionDispatcherFactory;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.parsers.ScanResult2;
import com.estimote.coresdk.recognition.scanner.PacketScanner;
import com.estimote.coresdk.scanning.controller.ScanController;
import com.estimote.coresdk.scanning.controller.ScanControllerFactory;
import com.estimote.coresdk.scanning.device.ScanConfig;
import com.estimote.coresdk.scanning.device.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.scanning.scheduling.ScanScheduler;
import com.estimote.coresdk.scanning.scheduling.SchedulerFactory;
import com.estimote.coresdk.scanning.settings.DefaultScanSettingsFactory;
import com.estimote.coresdk.scanning.settings.ScanParams;

import java.util.List;

/**
 * Joins the scanning chain: the scan controller cycles the BLE scanner, each advertisement goes
 * to the packet scanner and the recognised packets to the region dispatcher, which is refreshed
 * at the end of every cycle; what the rangers and monitors report goes to the app's listeners on
 * the main thread, after the refresh. Analytics run only once the SDK is initialized.
 */
public class ScanService implements ScanController.ScanListener, ScanResultDelivery {

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RegionDispatcher dispatcher;
    private final PacketScanner packetScanner;
    private final ScanController controller;
    /**
     * By default the foreground scans for 1000 ms with no wait. The background scans for 5000 ms
     * and then waits 25000 ms, a 30-second cycle.
     */
    private ScanPeriodData foregroundPeriods = new ScanPeriodData(1000, 0);
    private ScanPeriodData backgroundPeriods = new ScanPeriodData(5000, 25000);
    /**
     * The last state applied by updateScanning. null means none has been applied yet or the
     * periods have changed, so the next update records the period again.
     */
    private ScanType scanType;
    /**
     * Package-private so BeaconManager can set them directly. They are read only inside runnables
     * posted to the main thread.
     */
    BeaconManager.BeaconMonitoringListener monitoringListener;
    BeaconManager.BeaconRangingListener rangingListener;

    ScanService(Context context) {
        this.context = context;
        Clock clock = new Clock();
        dispatcher = new RegionDispatcherFactory().create(
                EstimoteCloudClient.isAuthenticated() ? new AnalyticsProvider().create(context) : null, this, clock);
        packetScanner = new com.estimote.coresdk.recognition.scanner.ScannerFactory().createScanner();
        // Every packet the packet scanner recognises goes straight to the dispatcher.
        packetScanner.setListener(dispatcher::onPacket);
        // The controller starts with foreground parameters; updateScanning replaces them once a
        // region is watched.
        controller = new ScanControllerFactory().createScanController(context, new ScanConfig(), clock,
                new ScanScheduler(), createParams(ScanType.FOREGROUND),
                new com.estimote.coresdk.scanning.callback.ScannerFactory(), new SchedulerFactory());
        controller.setListener(this);
    }

    void setScanPeriods(ScanType type, ScanPeriodData periods) {
        if (type == ScanType.FOREGROUND) {
            foregroundPeriods = periods;
        } else {
            backgroundPeriods = periods;
        }
        // Clearing scanType makes updateScanning record the new periods even when the app's state
        // has not changed.
        scanType = null;
        updateScanning();
    }

    void startMonitoring(BeaconRegion region) {
        dispatcher.monitorBeaconRegion(region);
        // Each region change checks scanning again, so the first watched region starts it and
        // removing the last one stops it.
        updateScanning();
    }

    void stopMonitoring(String regionId) {
        dispatcher.stopRegionId(regionId);
        updateScanning();
    }

    void startRanging(BeaconRegion region) {
        dispatcher.startBeaconRegion(region);
        updateScanning();
    }

    void stopRanging(BeaconRegion region) {
        // Ranging stops by the region's identifier, so any region object with the same id stops
        // it.
        dispatcher.stopRangingRegionId(region.getIdentifier());
        updateScanning();
    }

    /**
     * Scans while any region is watched, with the periods of the app's state, in the foreground
     * or the background; a change of state or periods starts a new cycle.
     */
    private void updateScanning() {
        // With no region monitored or ranged, the controller stops and scanType is cleared, so the
        // next start records the periods again.
        if (!dispatcher.isAnyActive()) {
            controller.stop();
            scanType = null;
            return;
        }
        // For example, an app in the background with the default periods scans for 5000 ms and
        // then waits 25000 ms.
        ScanType type = RequirementsChecker.isInForeground(context) ? ScanType.FOREGROUND : ScanType.BACKGROUND;
        if (type != scanType) {
            scanType = type;
            // The period is recorded only when the state changes, but parameters are pushed on
            // every call, including when a second region is added.
            dispatcher.recordScanPeriod(periods(type));
        }
        controller.updateScanParams(createParams(type));
    }

    private ScanPeriodData periods(ScanType type) {
        return type == ScanType.FOREGROUND ? foregroundPeriods : backgroundPeriods;
    }

    private ScanParams createParams(ScanType type) {
        // isMonitoringActive and the dispatcher's scanner are read on every call, so the
        // parameters follow the current set of regions.
        return new ScanParams(periods(type), type, dispatcher.isMonitoringActive(), dispatcher.getScanner(),
                new DefaultScanSettingsFactory());
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, ScanData scanData, long timestamp) {
        // Wraps each advertisement with its timestamp and offers it to the packet scanner, which
        // passes what it recognises to the dispatcher.
        packetScanner.accepts(new ScanResult2(device, rssi, scanData, timestamp));
    }

    @Override
    public void onScanCycleCompleted() {
        // The foreground check comes after the refresh. Scanning is adjusted only while it is
        // active, shown by a non-null scanType, and only when the app's state differs from the one
        // last applied.
        dispatcher.refresh();
        ScanType type = RequirementsChecker.isInForeground(context) ? ScanType.FOREGROUND : ScanType.BACKGROUND;
        if (scanType != null && type != scanType) {
            updateScanning();
        }
    }

    @Override
    public void setRetryCount(int retryCount) {
        // Only logged; nothing here retries or stops the scan.
        Logger.warn("BLE scan did not start, " + retryCount + " times in a row");
    }

    @Override
    public void onScanStart() {
        Logger.debug(false, "Scanning");
    }

    @Override
    public void onScanStop() {
        Logger.debug(false, "Scanning stopped");
    }

    public void deliverRanging(final BeaconRegion region, final List<Beacon> beacons) {
        // Posting moves delivery onto the main thread. The listener is read when the runnable
        // runs, so a listener set or cleared after posting is the one used.
        main.post(() -> {
            if (rangingListener != null) {
                rangingListener.onBeaconsDiscovered(region, beacons);
            }
        });
    }

    public void deliverEnter(final BeaconRegion region, final List<Beacon> beacons) {
        // Uses the same main-thread posting as deliverRanging; with no listener set, the event is
        // dropped, not kept for later.
        main.post(() -> {
            if (monitoringListener != null) {
                monitoringListener.onEnteredRegion(region, beacons);
            }
        });
    }

    public void deliverExit(final BeaconRegion region) {
        main.post(() -> {
            if (monitoringListener != null) {
                monitoringListener.onExitedRegion(region);
            }
        });
    }

    // BeaconManager has no listener for the packet types below.

    @Override
    public void deliverConfigurableDevices(List<ConfigurableDevice> devices) {
    }

    @Override
    public void deliverEddystones(List<Eddystone> eddystones) {
    }

    @Override
    public void deliverLocations(List<EstimoteLocation> locations) {
    }

    @Override
    public void deliverTelemetry(List<EstimoteTelemetry> telemetry) {
    }

    @Override
    public void deliverMirrors(List<Mirror> mirrors) {
    }

    @Override
    public void deliverNearables(List<Nearable> nearables) {
    }
}

/*
 * Runs BeaconManager on Robolectric's main looper with simulated beacons advertising through the
 * shadow Bluetooth adapter, advancing virtual time with idle to drive the scan cycles. setUp gives
 * both foreground and background a 1000 ms scan followed by a 1000 ms wait, installs listeners
 * that turn enter, exit and ranging callbacks into strings in events, and connects; connect must
 * report ready before a test starts monitoring or ranging. Tests then compare events, or check
 * whether a scan callback is registered.
 */
package com.estimote.coresdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.estimote.coresdk.observation.proximity.Proximity;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.SimulatedBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {

    /**
     * The region UUID under test; OTHER differs only in the last group and must never match it.
     */
    static final UUID UNO = UUID.fromString("7a3c1d2e-0000-4000-8000-00000000aaaa");
    static final UUID OTHER = UUID.fromString("7a3c1d2e-0000-4000-8000-00000000bbbb");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BeaconManager manager;

    @Before
    public void setUp() {
        // The adapter the simulated beacons advertise on.
        adapter = Host.bluetoothOn();
        manager = new BeaconManager(app);
        manager.setForegroundScanPeriod(1000, 1000);
        manager.setBackgroundScanPeriod(1000, 1000);
        manager.setMonitoringListener(new BeaconManager.BeaconMonitoringListener() {
            @Override
            public void onEnteredRegion(BeaconRegion region, List<Beacon> beacons) {
                events.add("enter " + region.getIdentifier() + " " + beacons.size());
            }

            @Override
            public void onExitedRegion(BeaconRegion region) {
                events.add("exit " + region.getIdentifier());
            }
        });
        manager.setRangingListener((region, beacons) -> {
            for (Beacon beacon : beacons) {
                events.add(beacon.getProximityUUID() + ":" + beacon.getMajor() + ":" + beacon.getMinor() + " " + beacon.getRssi());
            }
        });
        List<String> ready = new ArrayList<>();
        manager.connect(() -> ready.add("ready"));
        // Runs any queued main-looper work, so a pending connect callback has run before the
        // check.
        idle(0);
        assertEquals(Collections.singletonList("ready"), ready);
    }

    private void idle(long millis) {
        // Runs tasks due within millis of virtual time, moving the clock forward so scan periods
        // and timeouts pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean scanning() {
        // True while the shadow scanner holds at least one scan callback.
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void monitoringReportsEnteringAndLeavingTheRegion() {
        manager.startMonitoring(new BeaconRegion("uno", UNO, null, null));
        // A beacon of OTHER advertises for 3000 ms, longer than a full scan and wait; the lack of
        // any event shows the region filters by UUID.
        new SimulatedBeacon(adapter, "00:00:00:00:01:01", OTHER, 1, 1, -59).advertise(-60);
        idle(3000);
        assertTrue(events.isEmpty());

        SimulatedBeacon beacon = new SimulatedBeacon(adapter, "00:00:00:00:01:02", UNO, 100, 7, -59).advertise(-65);
        idle(3000);
        // One matching beacon gives a single enter with a list of one.
        assertEquals(Collections.singletonList("enter uno 1"), events);

        beacon.fallSilent();
        // 30000 ms of silence is enough for an exit; only the last event is checked, since
        // ranging-free monitoring may report nothing else.
        idle(30000);
        assertEquals("exit uno", events.get(events.size() - 1));

        events.clear();
        // After stopMonitoring, advertising again gives no event, and no scan is left running.
        manager.stopMonitoring("uno");
        beacon.advertise(-65);
        idle(5000);
        assertTrue(events.isEmpty());
        assertFalse(scanning());
    }

    @Test
    public void rangingReportsTheMatchingBeaconsEachCycle() {
        manager.startRanging(new BeaconRegion("uno", UNO, 100, null));
        SimulatedBeacon beacon = new SimulatedBeacon(adapter, "00:00:00:00:01:03", UNO, 100, 7, -59).advertise(-70);
        new SimulatedBeacon(adapter, "00:00:00:00:01:04", UNO, 200, 7, -59).advertise(-50);
        // 2100 ms covers one 1000 ms scan, the 1000 ms wait and a little more, so exactly one
        // report arrives; the major 200 beacon lies outside the region, so its -50 never appears.
        idle(2100);
        assertEquals(Collections.singletonList(UNO + ":100:7 -70"), events);
        // In the next cycle the report shows -55 as advertised.
        beacon.setRssi(-55);
        idle(2000);
        assertEquals(UNO + ":100:7 -55", events.get(events.size() - 1));

        events.clear();
        manager.stopRanging(new BeaconRegion("uno", UNO, 100, null));
        idle(4000);
        assertTrue(events.isEmpty());
    }

    @Test
    public void foregroundScansAtLowLatencyAndStartsAgainWithoutFiltersWhenTheyFail() {
        manager.startMonitoring(new BeaconRegion("uno", UNO, null, null));
        idle(100);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanner.getActiveScans().get(0).scanSettings().getScanMode());
        // A scan failure must start a second scan with no filters; the failed one still appears
        // first in the shadow list.
        scanner.getActiveScans().get(0).scanCallback().onScanFailed(-99);
        assertEquals(2, scanner.getActiveScans().size());
        assertTrue(scanner.getActiveScans().get(1).scanFilters().isEmpty());
    }

    @Test
    public void proximityFollowsRssiAndMeasuredPower() {
        MacAddress mac = MacAddress.fromString("00:00:00:00:01:05");
        // With measured power -59: rssi -50, stronger than the reference, is immediate, -62 near,
        // -80 far, and an rssi of 0 gives unknown.
        assertEquals(Proximity.IMMEDIATE, RegionUtils.computeProximity(RegionUtils.computeAccuracy(new Beacon(UNO, mac, 1, 1, -59, -50))));
        assertEquals(Proximity.NEAR, RegionUtils.computeProximity(RegionUtils.computeAccuracy(new Beacon(UNO, mac, 1, 1, -59, -62))));
        assertEquals(Proximity.FAR, RegionUtils.computeProximity(RegionUtils.computeAccuracy(new Beacon(UNO, mac, 1, 1, -59, -80))));
        assertEquals(Proximity.UNKNOWN, RegionUtils.computeProximity(RegionUtils.computeAccuracy(new Beacon(UNO, mac, 1, 1, -59, 0))));
    }

    @Test
    public void scanPeriodsSetHowLongEachCycleScansAndWaits() {
        // With a 2000 ms scan and a 3000 ms wait: scanning at 1900 ms, stopped at 2100, still
        // waiting at 4900 and scanning again at 5100.
        manager.setForegroundScanPeriod(2000, 3000);
        manager.startMonitoring(new BeaconRegion("uno", UNO, null, null));
        idle(1900);
        assertTrue(scanning());
        idle(200);
        assertFalse(scanning());
        idle(2800);
        assertFalse(scanning());
        idle(200);
        assertTrue(scanning());

        // Listing this process with cached importance makes the manager treat the app as in the
        // background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // The background period takes effect on the running cycle: a 500 ms scan then a 6000 ms
        // wait, checked 400, 600, 6300 and 6500 ms later; the old 2000 ms scan would still be
        // running at 600.
        manager.setBackgroundScanPeriod(500, 6000);
        idle(400);
        assertTrue(scanning());
        idle(200);
        assertFalse(scanning());
        idle(5700);
        assertFalse(scanning());
        idle(200);
        assertTrue(scanning());
    }
}

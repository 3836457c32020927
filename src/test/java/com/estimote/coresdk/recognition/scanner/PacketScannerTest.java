package com.estimote.coresdk.recognition.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.Level;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.recognition.parsers.ScanResult2;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PacketScannerTest {

    /**
     * The proximity UUID from recognisesAnIBeacon written without dashes, for splicing into
     * records.
     */
    static final String UUID_HEX = "b9407f30f5f8466eaff925556b57fe6d";
    /**
     * A 16-byte device id as 32 hex digits; records embed it and tests compare it with
     * toIdentifierString.
     */
    static final String ID16 = "0102030405060708090a0b0c0d0e0f10";

    /**
     * Written by the listener set in the initializer below; resolved packets from cloud lookups
     * are added later, so the cloud test polls it.
     */
    private final List<Packet> packets = new ArrayList<>();
    private final PacketScanner scanner = new ScannerFactory().createScanner();

    {
        scanner.setListener((packet, eventTimeMillis) -> packets.add(packet));
    }

    static byte[] hex(String hex) {
        // Spaces only group the fields for reading and are dropped first; every two digits then
        // become one byte, e.g. "0a ff" gives 10 and -1, because the cast to byte wraps values
        // above 127. With an odd digit count the last digit is ignored.
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Hands the scanner one advertisement and returns the packet it recognised, or null. */
    private Packet scan(String address, int rssi, String record) {
        packets.clear();
        // The rssi and the 1000 ms event time travel with the record; a packet's getRssi comes
        // from this argument, not from the record.
        scanner.accepts(new ScanResult2(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), rssi,
                ScanData.parse(hex(record)), 1000));
        // Null when nothing was recognised during accepts; packets resolved through the cloud
        // arrive later, so the cloud test reads packets after Host.runUntil instead of this return
        // value.
        return packets.isEmpty() ? null : packets.get(packets.size() - 1);
    }

    @Test
    public void recognisesAnIBeacon() {
        Beacon beacon = (Beacon) scan("00:00:00:00:00:01", -60, "020106 1aff4c000215" + UUID_HEX + "0064 0007 c5");
        assertEquals(UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d"), beacon.getProximityUUID());
        assertEquals(100, beacon.getMajor());
        assertEquals(7, beacon.getMinor());
        // Measured power -59 comes from the record, while rssi -60 is the scan value passed in.
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-60, beacon.getRssi());
    }

    @Test
    public void recognisesEddystoneUidUrlAndTelemetry() {
        Eddystone uid = (Eddystone) scan("00:00:00:00:00:02", -70,
                "020106 0303aafe 1716aafe 00ee 00112233445566778899 aabbccddeeff 0000");
        assertEquals(PacketType.EDDYSTONE_UID, uid.getType());
        assertEquals("00112233445566778899", uid.namespace);
        assertEquals("aabbccddeeff", uid.instance);

        Eddystone url = (Eddystone) scan("00:00:00:00:00:02", -70,
                "020106 0303aafe 0e16aafe 10ee03 6578616d706c65 07");
        assertEquals("https://example.com", url.url);

        Eddystone tlm = (Eddystone) scan("00:00:00:00:00:02", -70,
                "020106 0303aafe 1116aafe 2000 0bb8 1880 00000064 00000258");
        assertEquals(3000, tlm.telemetry.batteryMillivolts);
        assertEquals(24.5, tlm.telemetry.temperature, 0.001);
        assertEquals(100, tlm.telemetry.packetsSinceStartup);
        assertEquals(60000, tlm.telemetry.uptimeMillis);
        // The UID and telemetry frames come from the same address, yet they must not share a
        // unique key.
        assertTrue(!uid.getUniqueKey().equals(tlm.getUniqueKey()));
    }

    @Test
    public void recognisesLocationMirrorAndConfigurableDevice() {
        EstimoteLocation location = (EstimoteLocation) scan("00:00:00:00:00:03", -50,
                "020106 16169afe 11" + ID16 + "05 02");
        assertEquals(ID16, location.id.toIdentifierString());
        assertEquals(5, location.locationId);
        assertEquals(38, location.txPower);

        Mirror mirror = (Mirror) scan("00:00:00:00:00:04", -55, "020106 03039afe 16169afe 06" + ID16 + "c4 80");
        assertEquals(ID16, mirror.deviceId.toIdentifierString());
        assertEquals(-60, mirror.rssiTx);
        assertTrue(mirror.isOnline);

        ConfigurableDevice device = (ConfigurableDevice) scan("00:00:00:00:00:05", -45,
                "020106 03039afe 17169afe 00" + ID16 + "210345");
        assertEquals(DeviceType.LOCATION_BEACON, device.type);
        assertEquals("3.2.1", device.firmwareVersion);
        assertEquals("4.5.0", device.hardwareVersion);

        // A record of the same kind with a 5-byte id and an extra trailing field: the versions
        // must still parse, and isMoving must be read from that extra field.
        ConfigurableDevice shortOne = (ConfigurableDevice) scan("00:00:00:00:00:05", -45,
                "020106 03039afe 0c169afe 00 0102030405 210345 06ff5d01 810300");
        assertEquals("0102030405", shortOne.deviceId.toIdentifierString());
        assertEquals("3.2.1", shortOne.firmwareVersion);
        assertTrue("a short telemetry record still tells motion", shortOne.isMoving);
    }

    @Test
    public void assemblesTelemetryFromItsFragments() {
        String id8 = ID16.substring(0, 16);
        // The first two fragments carry only the first 8 bytes of the id (16 hex digits), so the
        // scanner keeps them and reports nothing yet.
        assertEquals(null, scan("00:00:00:00:00:06", -65, "020104 03039afe 17169afe 22" + id8 + "00 7f0081 e1 42 01 00100000"));
        assertEquals(null, scan("00:00:00:00:00:06", -65, "020104 03039afe 17169afe 22" + id8 + "01 4000c0 12 8230 5800 2e 5a"));
        // This record carries the full id and completes the set; the packet it produces combines
        // values from all three, such as acceleration and motion durations from the fragments.
        EstimoteTelemetry telemetry = (EstimoteTelemetry) scan("00:00:00:00:00:06", -65,
                "020104 03039afe 14169afe 20" + ID16);
        assertEquals(ID16, telemetry.deviceId.toIdentifierString());
        assertEquals(2.0, telemetry.acceleration.x, 0.001);
        assertEquals(TimeUnit.MINUTES, telemetry.currentMotionStateDuration.unit);
        assertEquals("raw 33 in days counts one week", 7, telemetry.previousMotionStateDuration.value);
        assertTrue(telemetry.motionState);
        assertEquals(16.0, telemetry.pressure, 0.001);
        assertEquals(22.0, telemetry.temperature, 0.001);
        assertEquals(TimeUnit.DAYS, telemetry.uptime.unit);
        assertEquals(130, telemetry.uptime.value);
        assertEquals(2944, telemetry.batteryVoltage.intValue());
        assertEquals(90, telemetry.batteryLevel.intValue());
    }

    @Test
    public void anUnknownRecordYieldsNothing() {
        // A record with no known frame: accepts returns false and the listener is never called.
        assertFalse(scanner.accepts(new ScanResult2(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:07"),
                -40, ScanData.parse(hex("020106 0409414243")), 1000)));
        assertTrue(packets.isEmpty());
    }

    @Test
    public void resolvesSecureBeaconsNearablesAndEidsThroughTheCloud() {
        StandIn.start();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "uno-sense-test", "0123456789abcdef");
        EstimoteSDK.setGoogleApiKey("google-test-key");

        // This packet appears only after a cloud lookup, so the return value of scan is ignored
        // and packets is polled instead.
        scan("00:00:00:00:00:08", -50, "020104 0909657374696d6f7465 0a160a18 000000000000c5");
        assertTrue(Host.runUntil(() -> !packets.isEmpty()));
        // scan cleared packets first, so index 0 is the packet resolved from this record.
        Beacon secure = (Beacon) packets.get(0);
        assertEquals(UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d"), secure.getProximityUUID());
        assertEquals(8, secure.getMinor());

        scan("00:00:00:00:00:09", -50, "020104 17ff5d01 01 0102030405060708 01 81 a0 01 40 04 f8 40 02 05 47");
        assertTrue(Host.runUntil(() -> !packets.isEmpty()));
        Nearable nearable = (Nearable) packets.get(0);
        assertEquals("0102030405060708", nearable.identifier);
        assertEquals(Color.MINT_COCKTAIL, nearable.state);
        assertEquals(NearableType.BIKE, nearable.status);
        assertEquals(26.0, nearable.temperature, 0.001);
        assertEquals(Level.LEVEL_8, nearable.power);
        // The same nearable record, differing only in its last byte; the resolved power drops from
        // LEVEL_8 to LEVEL_4.
        scan("00:00:00:00:00:09", -50, "020104 17ff5d01 01 0102030405060708 01 81 a0 01 40 04 f8 40 02 05 43");
        assertTrue(Host.runUntil(() -> !packets.isEmpty()));
        assertEquals("power index 3", Level.LEVEL_4, ((Nearable) packets.get(0)).power);

        scan("00:00:00:00:00:0A", -50, "020106 0303aafe 0d16aafe 30ee 1122334455667788");
        assertTrue(Host.runUntil(() -> !packets.isEmpty()));
        Eddystone eid = (Eddystone) packets.get(0);
        assertEquals("1122334455667788", eid.eid.ephemeralId);
        assertEquals("Lobby", eid.eid.beacon.description);
    }
}

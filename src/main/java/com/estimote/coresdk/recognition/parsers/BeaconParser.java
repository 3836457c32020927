/*
 * Recognizes two advertisement layouts and turns each into a Beacon, returning null for anything
 * else. parse delegates to parseBeacon, which first tests for a packet named "estimote" that has
 * no manufacturer data and only a 7-byte deviceInfoUuid service entry, then for 23 bytes of
 * manufacturer data under id 76 that start with bytes 2 and 21. The first layout yields
 * SecureUuidChecker.SECURE_UUID with major and minor of -1; the second has its UUID, major and
 * minor read from fixed offsets.
 */
package com.estimote.coresdk.recognition.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.recognition.utils.SecureUuidChecker;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BeaconParser extends ScanResultParser<Beacon> {

    private static final ParcelUuid deviceInfoUuid = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    public BeaconParser(DeviceRssiFilter distanceCalculator, ResultCallback<Beacon> callback) {
        super(distanceCalculator, callback);
    }

    @Override
    public Beacon parse(ScanResult2 result) {
        return parseBeacon(result);
    }

    public Beacon parseBeacon(ScanResult2 result) {
        ScanData scanData = result.scanData;
        if ("estimote".equals(scanData.getDeviceName()) &&
                scanData.getManufacturerDataMap() != null &&
                scanData.getManufacturerDataMap().size() == 0 &&
                scanData.getServiceDataMap().size() == 1 &&
                scanData.getServiceDataMap().containsKey(deviceInfoUuid) &&
                scanData.getServiceDataMap().get(deviceInfoUuid).length == 7) {
            // Byte 6, the last of the 7, is taken as the reference RSSI, and the MAC comes from
            // the scanned device.
            byte rssiRef = scanData.getServiceData(deviceInfoUuid)[6];
            return new Beacon(SecureUuidChecker.SECURE_UUID, MacAddress.fromString(result.device.getAddress()), -1, -1, rssiRef, result.rssi);
        }

        if (scanData.getManufacturerDataMap() != null &&
                scanData.getManufacturerData(76) != null &&
                scanData.getManufacturerData(76).length == 23 &&
                scanData.getManufacturerData(76)[0] == 2 &&
                scanData.getManufacturerData(76)[1] == 21) {

            byte[] manufacturerData = scanData.getManufacturerData(76);
            // Layout after the two prefix bytes: bytes 2–17 are the UUID, 18–19 major, 20–21
            // minor, and byte 22 the reference RSSI.
            byte[] uuid = Arrays.copyOfRange(manufacturerData, 2, 18);
            byte[] major = Arrays.copyOfRange(manufacturerData, 18, 20);
            byte[] minor = Arrays.copyOfRange(manufacturerData, 20, 22);
            byte rssiRef = manufacturerData[manufacturerData.length - 1];

            ByteBuffer bb = ByteBuffer.wrap(uuid);
            // The two big-endian longs from the 16 bytes become the UUID's high and low halves.
            UUID uid = new UUID(bb.getLong(), bb.getLong());
            // Big-endian unsigned 16-bit value: bytes 0x01,0x02 give 1*256+2 = 258, and toUnsigned
            // makes 0xFF count as 255 instead of -1.
            int majorVal = toUnsigned(major[0]) * 256 + toUnsigned(major[1]);
            int miniorVal = toUnsigned(minor[0]) * 256 + toUnsigned(minor[1]);

            return new Beacon(uid, MacAddress.fromString(result.device.getAddress()), majorVal, miniorVal, rssiRef, result.rssi);
        }

        return null;
    }

    private int toUnsigned(byte x) {
        return ((int) x) & 0xff;
    }
}

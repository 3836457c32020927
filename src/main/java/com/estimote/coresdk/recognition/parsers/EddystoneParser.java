/*
 * Decodes Eddystone service data into Eddystone objects for UID, URL and telemetry frames,
 * returning null for other frames or packets without the service. parse and parseScan unpack a
 * ScanResult2 into parseEddystone, which checks hasEddystoneService and then picks the frame type
 * from the high nibble of the first service-data byte, except telemetry, which is tested on byte
 * 11 of the raw record. UID fields and telemetry values come from fixed offsets in the raw record,
 * while URLs are rebuilt from the service data with two static lookup tables for schemes and
 * suffixes.
 */
package com.estimote.coresdk.recognition.parsers;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.estimote.coresdk.internal.ble.Conversions;
import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.internal.util.bytes.ByteSlice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneTelemetry;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EddystoneParser extends ScanResultParser<Eddystone> {

    private static final ParcelUuid eddystoneServiceUuid = new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    /**
     * Suffix codes 0x00–0x06 give endings with a trailing slash and 0x07–0x0D the same endings
     * without; the map is wrapped unmodifiable since it is shared static state.
     */
    private static final Map<Byte, String> urlExpansions;

    static {
        Map<Byte, String> map = new HashMap<>();
        map.put((byte) 0x00, ".com/");
        map.put((byte)0x01, ".org/");
        map.put((byte)0x02, ".edu/");
        map.put((byte)0x03, ".net/");
        map.put((byte)0x04, ".info/");
        map.put((byte)0x05, ".biz/");
        map.put((byte)0x06, ".gov/");
        map.put((byte)0x07, ".com");
        map.put((byte)0x08, ".org");
        map.put((byte)0x09, ".edu");
        map.put((byte)0x0A, ".net");
        map.put((byte)0x0B, ".info");
        map.put((byte)0x0C, ".biz");
        map.put((byte)0x0D, ".gov");

        urlExpansions = Collections.unmodifiableMap(map);
    }

    private static final Map<Byte, String> urlSchemes;

    static {
        Map<Byte, String> map = new HashMap<>();
        map.put((byte) 0x00, "http://www.");
        map.put((byte)0x01, "https://www.");
        map.put((byte)0x02, "http://");
        map.put((byte)0x03, "https://");

        urlSchemes = Collections.unmodifiableMap(map);
    }

    public EddystoneParser(DeviceRssiFilter distanceCalculator, ResultCallback<Eddystone> callback) {
        super(distanceCalculator, callback);
    }

    @Override
    public Eddystone parse(ScanResult2 result) {
        return parseScan(result);
    }

    public Eddystone parseScan(ScanResult2 result) {
        return parseEddystone(result.device, result.rssi, result.scanData, result.timestamp);
    }

    public Eddystone parseEddystone(BluetoothDevice device,
                                    int rssi,
                                    ScanData scanData,
                                    long timestampMillis) {

        if (!hasEddystoneService(scanData)) {
            return null;
        }

        // Byte 1 of the service data is the tx power for UID and URL frames; telemetry frames
        // report 0 instead.
        byte txPower = scanData.getServiceData(eddystoneServiceUuid)[1];
        if (isUidFrame(scanData)) {
            // Namespace is 10 raw record bytes from offset 13 and instance 6 bytes from offset 23,
            // each as a hex string; URL, timestamp and telemetry stay null.
            return new Eddystone(
                    MacAddress.fromString(device.getAddress()),
                    txPower,
                    rssi,
                    ByteSlice.of(
                            scanData.getBytes(),
                            13,
                            10
                    ).toHexString(),
                    ByteSlice.of(
                            scanData.getBytes(),
                            23,
                            6
                    ).toHexString(), null,
                    null,
                    null,
                    null
            );
        } else if (isUrlFrame(scanData)) {
            String url = getUrl(scanData);
            return new Eddystone(
                    MacAddress.fromString(device.getAddress()),
                    txPower,
                    rssi,
                    null,
                    null,
                    url,
                    null,
                    null,
                    null);
        } else if (isTelemetryFrame(scanData)) {
            EddystoneTelemetry telemetry = readTelemetry(scanData);
            // Only telemetry frames keep the scan timestamp.
            return new Eddystone(
                    MacAddress.fromString(device.getAddress()),
                    (byte)0,
                    rssi,
                    null,
                    null,
                    null,
                    timestampMillis,
                    telemetry,
                    null);
        }

        return null;
    }

    /**
     * Static so other parsers can use it; null scan data, a missing service UUID, or absent or
     * empty service data all give false.
     */
    public static boolean hasEddystoneService(ScanData scanData) {
        return scanData != null &&
                scanData.getServiceUuids() != null &&
                scanData.getServiceUuids().contains(eddystoneServiceUuid) &&
                scanData.getServiceData(eddystoneServiceUuid) != null &&
                scanData.getServiceData(eddystoneServiceUuid).length > 0;
    }

    private boolean isUidFrame(ScanData scanData) {
        byte[] data = scanData.getServiceData(eddystoneServiceUuid);
        return null != data && (data[0] & 0xF0) == 0x00;
    }

    private boolean isUrlFrame(ScanData scanData) {
        byte[] data = scanData.getServiceData(eddystoneServiceUuid);
        return null != data && (data[0] & 0xF0) == 0x10;
    }

    private boolean isTelemetryFrame(ScanData scanData) {
        // Type 0x20 in the high nibble marks telemetry; any other frame type reaching here makes
        // parseEddystone return null.
        return (scanData.getBytes()[11] & 0xF0) == 0x20;
    }

    private EddystoneTelemetry readTelemetry(ScanData scanData) {
        // Big-endian fields at raw offsets 13 (battery, 16 bits), 15 (temperature, 16 bits over
        // 256), 17 and 21 (32 bits each); e.g. temperature bytes 0x19,0x80 read as 6528, and
        // 6528/256 = 25.5.
        int vbatt = readUint16(scanData.getBytes(), 13);
        double temperature = Conversions.toSigned(
                readUint16(scanData.getBytes(), 15),
                16) / 256.0;
        int packetsSinceStartup = readUint32(scanData.getBytes(), 17);
        // The 100L factor makes the product a long, so the multiplication itself cannot overflow
        // int.
        long timeSinceStartup = (100L * readUint32(scanData.getBytes(), 21));

        return new EddystoneTelemetry(
                vbatt,
                temperature,
                packetsSinceStartup,
                timeSinceStartup
        );
    }

    private int readUint16(byte[] array, int startOffset) {
        // Big-endian: bytes 0x0C,0xE4 give (12 << 8) + 228 = 3300.
        return toUnsigned(array[startOffset + 1]) + (toUnsigned(array[startOffset]) << 8);
    }

    private int readUint32(byte[] array, int startOffset) {
        // Big-endian 32-bit read into an int, so a top byte of 0x80 or more gives a negative
        // result.
        return (toUnsigned(array[startOffset]) << 24)
                + (toUnsigned(array[startOffset + 1]) << 16)
                + (toUnsigned(array[startOffset + 2]) << 8)
                + toUnsigned(array[startOffset + 3]);
    }

    private int toUnsigned(byte x) {
        return ((int) x) & 0xff;
    }

    public static String getUrlScheme(byte schemeCode) {
        String scheme = urlSchemes.get(schemeCode);
        if (scheme != null) {
            return scheme;
        }
        return "http://";
    }

    public static String getUrl(ScanData scanData) {
        // Service data shorter than 3 bytes has no scheme byte, so the URL is empty.
        if (scanData.getServiceData(eddystoneServiceUuid).length < 3) {
            return "";
        }

        // Only the low nibble of byte 2 selects the scheme; the encoded URL starts at index 3.
        String urlScheme = getUrlScheme((byte) (scanData.getServiceData(eddystoneServiceUuid)[2] & 0xF));
        String url = decodeUrl(scanData.getServiceData(eddystoneServiceUuid), 3);
        return urlScheme + url;
    }

    public static String decodeUrl(byte[] urlBytes, int offset) {
        StringBuilder url = new StringBuilder();
        for ( int i = offset; i < urlBytes.length; i++ ){
            String expanded = getUrlSuffix(urlBytes[i]);
            if (expanded != null) {
                url.append(expanded);
            } else {
                url.append((char) urlBytes[i]);
            }
        }
        return url.toString();
    }

    public static String getUrlSuffix(byte suffixCode) {
        return urlExpansions.get(suffixCode);
    }

}

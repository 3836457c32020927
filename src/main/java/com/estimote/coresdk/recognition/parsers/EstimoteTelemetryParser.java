/*
 * Recognizes Eddystone-service packets whose raw record byte 11 has high nibble 0x30 and wraps
 * them as EddystoneAdvertisement objects, returning null otherwise. parse and parseScan unpack the
 * ScanResult2 into parseTelemetry, which runs hasEddystoneService before hasTelemetryFrame, so the
 * raw-byte check is reached only for non-null scan data with the service present.
 */
package com.estimote.coresdk.recognition.parsers;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.internal.util.bytes.ByteSlice;
import com.estimote.coresdk.recognition.packets.EddystoneAdvertisement;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.UUID;

public class EstimoteTelemetryParser extends ScanResultParser<EddystoneAdvertisement> {

    private static final ParcelUuid eddystoneServiceUuid = new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    public EstimoteTelemetryParser(DeviceRssiFilter distanceCalculator, ResultCallback<EddystoneAdvertisement> callback) {
        super(distanceCalculator, callback);
    }

    @Override
    protected EddystoneAdvertisement parse(ScanResult2 result) {
        return parseScan(result);
    }

    protected EddystoneAdvertisement parseScan(ScanResult2 result) {
        return parseTelemetry(
                result.device,
                result.rssi,
                result.scanData,
                result.timestamp);
    }

    public EddystoneAdvertisement parseTelemetry(BluetoothDevice device,
                                                 int rssi,
                                                 ScanData scanData,
                                                 long timestampMillis) {
        if (hasEddystoneService(scanData) && hasTelemetryFrame(scanData)) {
            // Raw byte 12 becomes the measured power and 8 raw bytes from offset 13 the payload
            // slice; the RSSI is the unfiltered scan value.
            byte measuredPower = scanData.getBytes()[12];

            final EddystoneAdvertisement eddystoneAdvertisement = new EddystoneAdvertisement(
                    MacAddress.fromString(device.getAddress()),
                    measuredPower,
                    rssi,
                    ByteSlice.of(scanData.getBytes(), 13, 8));
            return eddystoneAdvertisement;
        }
        return null;
    }

    /**
     * Same test as EddystoneParser.hasEddystoneService: false for null scan data, a missing
     * service UUID, or absent or empty service data.
     */
    public boolean hasEddystoneService(ScanData scanData) {
        return (scanData != null) &&
                (scanData.getServiceUuids() != null) &&
                (scanData.getServiceUuids().contains(eddystoneServiceUuid)) &&
                (scanData.getServiceData(eddystoneServiceUuid) != null) &&
                (scanData.getServiceData(eddystoneServiceUuid).length > 0);
    }

    public boolean hasTelemetryFrame(ScanData scanData) {
        // Indexes the raw record directly with no null or length check, so it relies on
        // hasEddystoneService having passed first.
        return (scanData.getBytes()[11] & 0xF0) == 0x30;
    }

}

/*
 * Decodes location frames carried as service data under estimoteLocationUuid into EstimoteLocation
 * objects. parseScan first runs the device, RSSI and timestamp through distanceCalculator.filter,
 * so the stored RSSI is the filtered value. parseLocation then reads the frame with a ByteBuffer
 * in order: a header byte, a device id, then one or two bytes for location and tx-power index.
 * Packets whose first service byte has a low nibble other than 1 give null.
 */
package com.estimote.coresdk.recognition.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.cloud.model.Level;
import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EstimoteLocationParser extends ScanResultParser<EstimoteLocation> {

    private static final ParcelUuid estimoteLocationUuid = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));
    /**
     * Indexed by the low two bits of the tx-power index, so every index lands on one of these four
     * values, e.g. 6 & 3 = 2 gives 38.
     */
    private static int[] txPowerTable = new int[] {0, 37, 38, 39};

    public EstimoteLocationParser(DeviceRssiFilter distanceCalculator, ResultCallback<EstimoteLocation> callback) {
        super(distanceCalculator, callback);
    }

    @Override
    protected EstimoteLocation parse(ScanResult2 result) {
        return parseScan(result);
    }

    protected EstimoteLocation parseScan(ScanResult2 result) {
        return parseLocation(result.scanData, this.distanceCalculator.filter(result.device, result.rssi, result.timestamp));
    }

    public EstimoteLocation parseLocation(ScanData scanData, int rssi) {
        EstimoteLocation location = null;
        if (hasLocationFrame(scanData)) {
            //location frame

            ByteBuffer buff = ByteBuffer.wrap(scanData.getServiceData(estimoteLocationUuid));

            byte header = buff.get();
            // The header's high nibble is the version: version 0 carries an 8-byte id and packs
            // location and tx power into one byte; later versions carry a 16-byte id and a
            // separate tx-power byte.
            int version = (header & 0xF0) >> 4;
            int idLen = 8;
            if (version > 0) {
                idLen += 8;
            }

            byte[] deviceId = new byte[idLen];
            buff.get(deviceId);
            DeviceId camHash = DeviceId.fromBytes(deviceId);
            byte locationId;
            byte txPowerIdx;
            byte flags = buff.get();
            if (version == 0) {
                // Version 0: the low nibble goes through toLevel and the high nibble is the
                // tx-power index, e.g. flags 0x23 give Level.LEVEL_7's value and index 2.
                locationId = (byte)toLevel((byte)flags).value;
                txPowerIdx = (byte)(flags >> 4 & 0xF);
            } else {
                locationId = flags;
                txPowerIdx = buff.get();
            }
            location = new EstimoteLocation(camHash, rssi, locationId, txPowerTable[txPowerIdx & 3]);
        }
        return location;
    }

    private static boolean hasLocationFrame(ScanData scanData) {
        // Only the frame type nibble is checked; a buffer too short for the fields read later
        // makes ByteBuffer throw, which onScanResult catches and logs.
        return (scanData != null) &&
                (scanData.getServiceDataMap() != null) &&
                (scanData.getServiceDataMap().size() != 0) &&
                (scanData.getServiceData(estimoteLocationUuid) != null) &&
                ((scanData.getServiceData(estimoteLocationUuid)[0] & 0xF) == 1);
    }

    private Level toLevel(byte level) {
        // Only the low nibble counts; codes 0–7 map in a fixed non-numeric order (3 gives LEVEL_7,
        // 6 gives LEVEL_4), and 8–15 also give LEVEL_4.
        byte rootZone = (byte) (level & 0x0F);
        switch (rootZone) {
            case 0: {
                return Level.LEVEL_1;
            }
            case 1: {
                return Level.LEVEL_2;
            }
            case 2: {
                return Level.LEVEL_3;
            }
            case 3: {
                return Level.LEVEL_7;
            }
            case 4: {
                return Level.LEVEL_5;
            }
            case 5: {
                return Level.LEVEL_6;
            }
            case 6: {
                return Level.LEVEL_4;
            }
            case 7: {
                return Level.LEVEL_8;
            }

        }
        return Level.LEVEL_4;
    }
}

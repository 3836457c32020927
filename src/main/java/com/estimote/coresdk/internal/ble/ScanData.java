/*
 * Walks a raw advertisement as length-type-value structures and sorts each one by its AD type into
 * flags, name, service UUIDs, service data keyed by UUID, and manufacturer data keyed by company
 * id. parse is the only way in; it fills the private collections through addField, which relies on
 * toUuid for the 2-, 4- and 16-byte UUID forms. The getters hand out the live collections and
 * arrays, so callers share them with this object.
 */
package com.estimote.coresdk.internal.ble;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One BLE advertisement, parsed from its raw bytes into its AD structures. Absent parts are empty,
 * never null: no service UUIDs give an empty list.
 */
public class ScanData {

    private final byte[] bytes;
    /**
     * -1 means no flags structure was seen, or one was seen with an empty payload.
     */
    private int advertiseFlags = -1;
    /**
     * Null when no name structure appears; if both a short and a complete name are present, the
     * later one in the record wins.
     */
    private String deviceName;
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    /**
     * A repeated service UUID keeps only the last payload.
     */
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
    /**
     * A repeated company id keeps only the last payload.
     */
    private final Map<Integer, byte[]> manufacturerData = new HashMap<>();

    private ScanData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ScanData parse(byte[] scanRecord) {
        // A null record parses as empty, leaving flags at -1 and every collection empty.
        ScanData data = new ScanData(scanRecord == null ? new byte[0] : scanRecord);
        byte[] record = data.bytes;
        int index = 0;
        while (index < record.length) {
            // Each structure is a length byte followed by that many bytes of type and payload;
            // masking reads lengths above 127 correctly.
            int length = record[index] & 0xFF;
            // Zero-length padding, or a structure that would run past the end, stops parsing and
            // keeps what was read so far; for example {2, 0x01, 0x06} passes because 0 + 2 < 3.
            if (length == 0 || index + length >= record.length) {
                break;
            }
            int type = record[index + 1] & 0xFF;
            // The payload runs from index+2 through index+length inclusive, one byte shorter than
            // length because the type byte is counted too.
            byte[] field = Arrays.copyOfRange(record, index + 2, index + 1 + length);
            data.addField(type, field);
            // Skips the length byte plus the bytes it counts, landing on the next structure.
            index += length + 1;
        }
        return data;
    }

    private void addField(int type, byte[] field) {
        switch (type) {
            case 0x01:
                // With {2, 0x01, 0x06} the payload is {0x06}, so the flags become 6.
                advertiseFlags = field.length > 0 ? field[0] & 0xFF : -1;
                break;
            case 0x02:
            case 0x03:
                // Incomplete and complete UUID lists are treated alike; the same holds for the 32-
                // and 128-bit cases below.
                addUuids(field, 2);
                break;
            case 0x04:
            case 0x05:
                addUuids(field, 4);
                break;
            case 0x06:
            case 0x07:
                addUuids(field, 16);
                break;
            case 0x08:
            case 0x09:
                deviceName = new String(field, StandardCharsets.UTF_8);
                break;
            case 0x16:
                putServiceData(field, 2);
                break;
            case 0x20:
                putServiceData(field, 4);
                break;
            case 0x21:
                putServiceData(field, 16);
                break;
            case 0xFF:
                // The first two payload bytes are the company id, low byte first; payloads shorter
                // than two bytes are dropped.
                if (field.length >= 2) {
                    // For example, bytes 0x34 then 0x12 give the key 0x1234; the remaining bytes,
                    // possibly none, become the value.
                    int companyId = (field[0] & 0xFF) | ((field[1] & 0xFF) << 8);
                    manufacturerData.put(companyId, Arrays.copyOfRange(field, 2, field.length));
                }
                break;
            default:
                break;
        }
    }

    private void addUuids(byte[] field, int size) {
        // Trailing bytes that don't fill a whole UUID are ignored, so a 5-byte field with size 2
        // yields two UUIDs.
        for (int i = 0; i + size <= field.length; i += size) {
            serviceUuids.add(toUuid(field, i, size));
        }
    }

    private void putServiceData(byte[] field, int size) {
        // Only the leading UUID forms the key; the rest of the field, possibly empty, is the
        // payload, and a field shorter than one UUID is dropped.
        if (field.length >= size) {
            serviceData.put(toUuid(field, 0, size), Arrays.copyOfRange(field, size, field.length));
        }
    }

    /** A little-endian UUID of 2, 4 or 16 bytes; the short ones on the Bluetooth base UUID. */
    private static ParcelUuid toUuid(byte[] field, int offset, int size) {
        ByteBuffer buffer = ByteBuffer.wrap(field, offset, size).order(ByteOrder.LITTLE_ENDIAN);
        if (size == 16) {
            // The 16 little-endian bytes hold the low 64 bits first, so the least significant half
            // is read before the most significant half.
            long lsb = buffer.getLong();
            return new ParcelUuid(new UUID(buffer.getLong(), lsb));
        }
        // Masking keeps short UUIDs unsigned; a 2-byte 0xFFFF would otherwise become -1.
        return UuidUtils.fromShortUuid(size == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL);
    }

    /**
     * Returns the array passed to parse, or a new empty one if null was passed; it is not copied.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public int getAdvertiseFlags() {
        return advertiseFlags;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public Map<ParcelUuid, byte[]> getServiceDataMap() {
        return serviceData;
    }

    /**
     * Null when the advertisement held no service data for that UUID.
     */
    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }

    public Map<Integer, byte[]> getManufacturerDataMap() {
        return manufacturerData;
    }

    /**
     * Null when the company id did not appear.
     */
    public byte[] getManufacturerData(int companyId) {
        return manufacturerData.get(companyId);
    }

    /**
     * Same lookup as getManufacturerData.
     */
    public byte[] getManufacturerSpecificData(int companyId) {
        return getManufacturerData(companyId);
    }
}

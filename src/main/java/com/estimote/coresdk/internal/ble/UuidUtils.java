/*
 * Expands short Bluetooth UUIDs onto the base UUID.
 */
package com.estimote.coresdk.internal.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * UUIDs as they appear in advertisements.
 */
public class UuidUtils {

    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /**
     * A 16-bit UUID given little-endian, as in an advertisement, on the Bluetooth base UUID.
     */
    public static ParcelUuid fromBytes(byte[] bytes) {
        // Reads the first two bytes low byte first; an array with fewer than two bytes throws
        // ArrayIndexOutOfBoundsException.
        return fromShortUuid((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8));
    }

    /**
     * A 16- or 32-bit UUID on the Bluetooth base UUID.
     */
    public static ParcelUuid fromShortUuid(long shortUuid) {
        // The short value fills bits 32 to 63 of the high half, next to the base's fixed 0x1000:
        // 0x1234 gives a high half of 0x0000123400001000.
        return new ParcelUuid(new UUID((shortUuid << 32) | 0x1000L, BASE_UUID_LSB));
    }
}

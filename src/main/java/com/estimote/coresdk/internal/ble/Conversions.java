/*
 * Sign-extends values read from narrow bit fields.
 */
package com.estimote.coresdk.internal.ble;

/**
 * Number conversions for advertisement fields.
 */
public class Conversions {

    /**
     * Reads the low bits of value as a two's complement number of that many bits.
     */
    public static int toSigned(int value, int bits) {
        int shift = 32 - bits;
        // Shifting left and then arithmetically right copies the top kept bit upward:
        // toSigned(0xFF, 8) gives -1.
        return (value << shift) >> shift;
    }
}

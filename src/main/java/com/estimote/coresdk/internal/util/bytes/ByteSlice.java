/*
 * Holds a private copy of a byte range with value equality, so it can serve as a map key, and
 * renders it as hex.
 */
package com.estimote.coresdk.internal.util.bytes;

import java.util.Arrays;

/**
 * A copy of part of a byte array, compared by its bytes.
 */
public class ByteSlice {

    private final byte[] bytes;

    private ByteSlice(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteSlice of(byte[] source, int offset, int length) {
        // Copies the range, so later writes to source never reach the slice.
        return new ByteSlice(Arrays.copyOfRange(source, offset, offset + length));
    }

    public String toHexString() {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase digits per byte, masked so negative bytes print correctly: {0x0A,
            // (byte) 0xFF} gives "0aff".
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode both use the byte content, so slices with equal bytes collide in
        // hash maps as they should.
        return o instanceof ByteSlice && Arrays.equals(bytes, ((ByteSlice) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

/*
 * Represents a device id that compares by content and holds its own private byte array. It is
 * built from a byte range or a hex string, and every string form is the hex produced by ByteSlice.
 */
package com.estimote.coresdk.recognition.utils;

import com.estimote.coresdk.internal.util.bytes.ByteSlice;

import java.util.Arrays;
import java.util.Locale;

/**
 * A device identifier: its bytes, written as lower-case hex.
 */
public class DeviceId {

    private final byte[] bytes;

    private DeviceId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static DeviceId fromBytes(byte[] bytes) {
        return fromBytes(bytes, 0, bytes.length);
    }

    public static DeviceId fromBytes(byte[] bytes, int offset, int length) {
        // Copies the range, so later changes to the caller's array do not reach the id. A range
        // that runs past the array's end is padded with zero bytes, as Arrays.copyOfRange does.
        return new DeviceId(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public static DeviceId fromString(String hex) {
        String digits = hex.toLowerCase(Locale.US);
        // Input of odd length drops its last digit: "abc" gives one byte, 0xab. Any pair that is
        // not hex throws NumberFormatException.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return new DeviceId(bytes);
    }

    public String toIdentifierString() {
        return ByteSlice.of(bytes, 0, bytes.length).toHexString();
    }

    public String asString() {
        return toIdentifierString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceId && Arrays.equals(bytes, ((DeviceId) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toIdentifierString();
    }
}

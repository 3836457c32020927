/*
 * Wraps a copied slice of advertisement bytes as a device id and renders it as lowercase hex, so
 * later writes to the source array never change the id.
 */
package com.estimote.coresdk.bluetooth.utils.identifiers;

import com.estimote.coresdk.internal.util.bytes.ByteSlice;

/**
 * A device identifier read from an advertisement.
 */
public class BeaconDeviceId {

    private final ByteSlice bytes;

    private BeaconDeviceId(ByteSlice bytes) {
        this.bytes = bytes;
    }

    public static BeaconDeviceId fromBytes(byte[] source, int offset, int length) {
        return new BeaconDeviceId(ByteSlice.of(source, offset, length));
    }

    public String toHexString() {
        return bytes.toHexString();
    }
}

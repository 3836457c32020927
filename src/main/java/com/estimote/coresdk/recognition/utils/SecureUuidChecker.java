/*
 * Checks a beacon's proximity UUID against one fixed shared UUID, using plain UUID equality.
 */
package com.estimote.coresdk.recognition.utils;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.UUID;

/**
 * Secure-UUID beacons hide their identity behind one shared UUID; the cloud resolves it.
 */
public class SecureUuidChecker {

    public static final UUID SECURE_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    public static boolean isSecureUuid(Beacon beacon) {
        return SECURE_UUID.equals(beacon.getProximityUUID());
    }
}

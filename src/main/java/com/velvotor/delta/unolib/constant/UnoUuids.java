/*
 * Holds the UUID constants that UnoBleCommander and UnoBleService use to find the Uno's service
 * and characteristic and to switch notifications on.
 */
package com.velvotor.delta.unolib.constant;

import java.util.UUID;

/**
 * UUIDs of the Uno's BLE interface: the advertised service, the GATT service with its one
 * characteristic for commands and replies, and the standard notification descriptor.
 */
public class UnoUuids {
    public static final UUID UNO_ADV_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * The GATT service uses the same UUID as the advertised service.
     */
    public static final UUID UNO_SERVICE = UNO_ADV_SERVICE;
    public static final UUID UNO_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}

/*
 * Lists the three device kinds a configuration can target; it carries no behaviour.
 */
package com.estimote.coresdk.recognition.packets;

/**
 * The kinds of device that can be configured.
 */
public enum DeviceType {
    PROXIMITY_BEACON,
    LOCATION_BEACON,
    NEARABLE
}

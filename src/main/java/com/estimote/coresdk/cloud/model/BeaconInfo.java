/*
 * A mutable cloud record of a beacon, holding its proximity UUID, MAC address, major and minor.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.UUID;

/**
 * A beacon as the cloud knows it.
 */
public class BeaconInfo {

    public UUID uuid;
    public MacAddress macAddress;
    public int major;
    public int minor;
}

/*
 * Names the broadcast protocols a beacon can use in the cloud.
 */
package com.estimote.coresdk.cloud.model;

/**
 * The protocol a beacon broadcasts, its namespace in the cloud.
 */
public enum BeaconProtocol {
    ESTIMOTE_DEFAULT,
    EDDYSTONE_UID,
    EDDYSTONE_URL
}

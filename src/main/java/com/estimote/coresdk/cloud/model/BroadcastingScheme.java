/*
 * Each constant carries the lowercase string the cloud uses for it, read through value rather than
 * name().
 */
package com.estimote.coresdk.cloud.model;

/**
 * What a device broadcasts, by its cloud name.
 */
public enum BroadcastingScheme {
    NEARABLE("nearable"),
    IBEACON("ibeacon"),
    EDDYSTONE_URL("eddystone_url");

    public final String value;

    BroadcastingScheme(String value) {
        this.value = value;
    }
}

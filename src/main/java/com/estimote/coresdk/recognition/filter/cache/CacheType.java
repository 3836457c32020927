package com.estimote.coresdk.recognition.filter.cache;

/**
 * Defines the behaviour of the filter that will be used while scanning for beacons.
 */
public enum CacheType {
    /**
     * A filter state is kept per device and dropped when the device has not been seen for a while.
     */
    SIMPLE_CACHE,
    /**
     * Rssi values are passed through unchanged.
     */
    NO_CACHE
}

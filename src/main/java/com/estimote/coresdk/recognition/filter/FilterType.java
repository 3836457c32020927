package com.estimote.coresdk.recognition.filter;

/**
 * Defines the type of rssi filter that will be used on the incoming packets
 */
public enum FilterType {
    /**
     * A Kalman filter applied to the incoming rssi values.
     */
    FAST_PREDICTIVE_VARIANCE,
    /**
     * No filtering; rssi values are passed through unchanged.
     */
    BASIC
}

package com.estimote.coresdk.recognition.filter;

/**
 * RSSI filters. Given the raw rssi value and its timestamp,
 * returns the procesed rssi
 */
public interface RssiFilter {
    /**
     * Filter a raw rssi value
     *
     * @param rssi            the raw rssi value to be processed
     * @param eventTimeMillis when the rssi was received, in milliseconds
     * @return the processed rssi value
     */
    int filter(int rssi, long eventTimeMillis);
}

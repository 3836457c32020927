/*
 * Returns each rssi unchanged; the factory picks this for any filter type except
 * FAST_PREDICTIVE_VARIANCE.
 */
package com.estimote.coresdk.recognition.filter;

class NoOpRssiFilter implements RssiFilter {
    @Override
    public int filter(int rssi, long eventTimeMillis) {
        return rssi;
    }
}

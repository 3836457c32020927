package com.estimote.coresdk.recognition.filter.cache;

import com.estimote.coresdk.recognition.filter.FilterType;

/**
 * filterType always stays FAST_PREDICTIVE_VARIANCE here, because nothing changes it after
 * construction.
 */
public class FilterBuilder {

    private static final FilterType DEFAULT_FILTER_TYPE = FilterType.FAST_PREDICTIVE_VARIANCE;

    private long timeoutMillis;
    private FilterType filterType;
    private CacheType cacheType;

    /**
     * Creates a builder with a 5 second timeout and the default filter type.
     *
     * @param cacheType type of the cache to use while filtering devices.
     */
    public FilterBuilder(CacheType cacheType) {
        this.cacheType = cacheType;
        timeoutMillis = 5000;
        filterType = DEFAULT_FILTER_TYPE;
    }

    /**
     * Creates a device filter that will match given constraints.
     *
     * @return the created filter.
     */
    public DeviceRssiFilter build() {
        // A null cacheType throws NullPointerException from the switch. Only SIMPLE_CACHE keeps
        // per-device state.
        switch (cacheType) {
            case SIMPLE_CACHE:
                return new CachingDeviceFilter(timeoutMillis, filterType);
            case NO_CACHE:
            default:
                return new NoCacheDeviceFilter();
        }
    }

    /**
     * Sets the maximum gap passed to the rssi filter of each device.
     *
     * @param timeoutMillis the maximum gap in milliseconds.
     */
    public FilterBuilder withTimeout(long timeoutMillis) {
        // Becomes each device's Kalman maximum gap. It does not change the fixed 30 s device
        // eviction.
        this.timeoutMillis = timeoutMillis;
        return this;
    }
}

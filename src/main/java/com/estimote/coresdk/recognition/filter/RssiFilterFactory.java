package com.estimote.coresdk.recognition.filter;

public class RssiFilterFactory {

    /**
     * Build an {@link com.estimote.coresdk.recognition.filter.RssiFilter}.
     *
     * @param filterType type of the filter to create.
     * @param maxGapMillis the maximum time with no packets that should be
     *                     tolerated before the filter is reset.
     * @return an {@link com.estimote.coresdk.recognition.filter.RssiFilter}.
     */
    public RssiFilter createFilter(FilterType filterType, long maxGapMillis) {
        // Only the Kalman filter uses maxGapMillis. A null filterType throws NullPointerException
        // from the switch.
        switch (filterType) {
            case FAST_PREDICTIVE_VARIANCE:
                return new KalmanFilter(maxGapMillis);
            default:
                return new NoOpRssiFilter();
        }
    }
}

/*
 * Base for the packet parsers: onScanResult calls the subclass's parse, passes any non-null result
 * with the scan timestamp to callback, and reports whether that happened.
 */
package com.estimote.coresdk.recognition.parsers;

import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;

public abstract class ScanResultParser<T> implements ScanResultHandler {

    public interface ResultCallback<T> {

        void onResult(T t, long timestamp);

    }

    /**
     * Among the parsers here, only the location parser calls its filter; the others just hand it
     * to this constructor.
     */
    public DeviceRssiFilter distanceCalculator;
    public ResultCallback<T> callback;

    public ScanResultParser(DeviceRssiFilter distanceCalculator, ResultCallback<T> callback) {
        this.distanceCalculator = distanceCalculator;
        this.callback = callback;
    }

    @Override
    public boolean onScanResult(ScanResult2 result) {
        boolean processed = false;
        // Any exception from parse or from the callback is logged and swallowed, leaving the
        // result false.
        try {
            T t = parse(result);
            // A null result or a null callback both give false.
            if (t != null && null != callback) {
                callback.onResult(t, result.timestamp);
                processed = true;
            }
        } catch (Exception e) {
            Logger.error("Unable to parse scan record: " + e.getMessage());
        }

        return processed;
    }

    protected abstract T parse(ScanResult2 result);

}

/*
 * Picks a filter manager by API level. From Lollipop on it wraps the given factory in a
 * ScanFilterManager; below that it returns a NoOpFilterManager, which is built without the
 * factory.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.os.Build;

import com.estimote.coresdk.scanning.filter.FilterFactory;
import com.estimote.coresdk.scanning.filter.FilterManager;
import com.estimote.coresdk.scanning.filter.NoOpFilterManager;
import com.estimote.coresdk.scanning.filter.ScanFilterManager;

/**
 * Scan filters exist from Lollipop on; older scanners take none.
 */
public class FilterManagerFactory {

    public FilterManager create(int apiLevel, FilterFactory factory) {
        return apiLevel >= Build.VERSION_CODES.LOLLIPOP ? new ScanFilterManager(factory) : new NoOpFilterManager();
    }
}

/*
 * Exercises the per-device RSSI filter built by FilterBuilder: with SIMPLE_CACHE and a 5000 ms
 * timeout it smooths each device's readings separately and restarts a device whose last reading is
 * older than the timeout, while NO_CACHE returns each reading unchanged.
 */
package com.estimote.coresdk.recognition.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.recognition.filter.cache.CacheType;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.filter.cache.FilterBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssiFilterTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:55");
    private final BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:66");

    @Test
    public void smoothsEachDeviceAndResetsAfterAGap() {
        DeviceRssiFilter filter = new FilterBuilder(CacheType.SIMPLE_CACHE).withTimeout(5000).build();
        int out = 0;
        // Readings alternate -60 and -80 once a second; a smoothed output must lie strictly
        // between them, whereas passing readings through would end on -80, since i = 9 is odd.
        for (int i = 0; i < 10; i++) {
            out = filter.filter(first, i % 2 == 0 ? -60 : -80, 1000L * i);
        }
        assertTrue("smoothed between the readings: " + out, out > -79 && out < -61);
        // another device starts from its own state: its first reading sets the estimate
        assertEquals(-90, filter.filter(second, -90, 9500), 1);
        // after a gap longer than the timeout the first reading sets the estimate again
        int afterGap = filter.filter(first, -40, 20000);
        assertEquals(-40, afterGap, 1);
    }

    @Test
    public void noCachePassesReadingsThrough() {
        DeviceRssiFilter filter = new FilterBuilder(CacheType.NO_CACHE).build();
        // Each reading comes back exactly, with no state carried over from the one before.
        assertEquals(-60, filter.filter(first, -60, 0));
        assertEquals(-80, filter.filter(first, -80, 1000));
    }
}

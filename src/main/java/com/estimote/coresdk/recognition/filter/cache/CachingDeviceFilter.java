/*
 * Keeps one RssiFilter per Bluetooth device, created on first sight from the configured type and
 * gap, and returns that filter's output. Each call refreshes the device's last-seen time. When
 * more than 30 s of event time have passed since the last cleanup, the call also evicts devices
 * unseen for over 30 s, so a returning device restarts with a fresh filter.
 */
package com.estimote.coresdk.recognition.filter.cache;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.recognition.filter.FilterType;
import com.estimote.coresdk.recognition.filter.RssiFilter;
import com.estimote.coresdk.recognition.filter.RssiFilterFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class CachingDeviceFilter implements DeviceRssiFilter {

    private static class DeviceState {
        long lastSeen;
        RssiFilter rssiFilter;
    }

    private final Map<BluetoothDevice, DeviceState> deviceStates = new ConcurrentHashMap<>();
    private final long timeoutMillis;
    private final FilterType filterType;
    /**
     * This is null until the first filter call, so that call always runs an eviction pass.
     */
    private Long lastCleanupTime;

    /**
     * By default the filter gets a 10 s gap and the BASIC type, so rssi passes through unchanged.
     */
    CachingDeviceFilter() {
        timeoutMillis = 10000;
        filterType = FilterType.BASIC;
    }

    CachingDeviceFilter(long timeoutMillis, FilterType filterType) {
        this.timeoutMillis = timeoutMillis;
        this.filterType = filterType;
    }

    @Override
    public int filter(BluetoothDevice device, int rssi, long eventTimeMillis) {
        DeviceState state = deviceStates.get(device);
        if (state == null) {
            state = createState(device);
        }
        state.lastSeen = eventTimeMillis;
        int result = state.rssiFilter.filter(rssi, eventTimeMillis);
        // Cleanup runs after lastSeen is set to eventTimeMillis, so the current device is never
        // evicted here. Example: the first call is at 1000, and a call at 31001 (30001 later)
        // evicts a device last seen at 1000.
        if (lastCleanupTime == null || eventTimeMillis - lastCleanupTime > 30000L) {
            evictStale(eventTimeMillis);
            lastCleanupTime = eventTimeMillis;
        }
        return result;
    }

    private DeviceState createState(BluetoothDevice device) {
        DeviceState deviceState = new DeviceState();
        deviceState.rssiFilter = new RssiFilterFactory().createFilter(filterType, timeoutMillis);
        deviceStates.put(device, deviceState);
        return deviceState;
    }

    private void evictStale(long eventTimeMillis) {
        Set<BluetoothDevice> toRemove = new HashSet<>();
        for (Map.Entry<BluetoothDevice, DeviceState> entry : deviceStates.entrySet()) {
            DeviceState state = entry.getValue();
            long timeSinceLast = eventTimeMillis - state.lastSeen;
            if (timeSinceLast > 30000L) {
                toRemove.add(entry.getKey());
            }
        }
        for (BluetoothDevice bluetoothDevice : toRemove) {
            deviceStates.remove(bluetoothDevice);
        }
    }
}

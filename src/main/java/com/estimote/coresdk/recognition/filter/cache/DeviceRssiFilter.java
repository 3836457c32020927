package com.estimote.coresdk.recognition.filter.cache;

import android.bluetooth.BluetoothDevice;

/**
 * Filters rssi per emitting device, so implementations can keep separate state for each
 * BluetoothDevice.
 */
public interface DeviceRssiFilter {
    /**
     * Return the rssi of the packet.
     *
     * @param device          the Bluetooth device that emitted the packet
     * @param rssi            the raw rssi obtained from the scan callback
     * @param eventTimeMillis when the packet arrived, in milliseconds
     * @return the filtered rssi of the packet
     */
    int filter(BluetoothDevice device, int rssi, long eventTimeMillis);
}

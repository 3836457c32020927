/*
 * Returns the raw rssi for every device and keeps no per-device state.
 */
package com.estimote.coresdk.recognition.filter.cache;

import android.bluetooth.BluetoothDevice;

class NoCacheDeviceFilter implements DeviceRssiFilter {
    @Override
    public int filter(BluetoothDevice device, int rssi, long eventTimeMillis) {
        return rssi;
    }
}

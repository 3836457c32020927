/*
 * Static entry points that forward the BLE support check and the adapter check to BleClient.
 */
package com.velvotor.delta.unolib.application;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * The library's Bluetooth checks for the app.
 */
public class UnoLibApplication {

    public static boolean isBleSupported(Context context) {
        return BleClient.isBleSupported(context);
    }

    public static boolean isBluetoothEnabled(BluetoothAdapter adapter) {
        return BleClient.isAdapterEnabled(adapter);
    }
}

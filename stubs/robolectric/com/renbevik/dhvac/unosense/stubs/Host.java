package com.renbevik.dhvac.unosense.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.velvotor.delta.unolib.application.UnoBleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves out: a phone with Bluetooth LE switched on, and the
 * library's BLE service bound as Android would bind it.
 */
public class Host {

    public static BluetoothAdapter bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        UnoBleService service = Robolectric.setupService(UnoBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UnoBleService.class), service.onBind(null));
        return adapter;
    }
}

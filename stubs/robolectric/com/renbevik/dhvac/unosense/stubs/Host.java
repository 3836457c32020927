package com.renbevik.dhvac.unosense.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velvotor.delta.unolib.application.UnoBleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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

    /**
     * Runs the main looper, as Android's main thread would, until the condition holds or ten
     * seconds have passed; the answers of the HTTPS stand-in come back through it.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}

package com.renbevik.dhvac.unosense.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.velvotor.delta.unolib.application.UnoBleService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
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
        run(UnoBleService.class, new Intent(app, UnoBleService.class), false);
        return adapter;
    }

    private static Application runningIn;
    private static final Set<ComponentName> running = new HashSet<>();

    /**
     * Creates the service, and starts it if asked, unless it is running already in this app; as
     * Android binds, each bind of its component gets that service's own binder.
     */
    private static void run(Class<? extends Service> type, Intent intent, boolean start) {
        Application app = RuntimeEnvironment.getApplication();
        if (runningIn != app) {
            running.clear();
            runningIn = app;
        }
        ComponentName component = new ComponentName(app, type);
        // A component already running is skipped, so a second start, such as the app starting the
        // UnoBleService that bluetoothOn only created, gets no onStartCommand, which Android calls
        // on every start.
        if (running.add(component)) {
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            if (start) {
                // Flags 0 and start id 1 on every start, where Android counts the start ids up.
                service.startCommand(0, 1);
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), component,
                    service.get().onBind(intent));
        }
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

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * A location fix from GPS, handed to the listeners the app has registered.
     */
    public static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Creates and starts the services the app asked for that aren't running yet, and binds them
     * when asked, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                run(type, intent, true);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the activity the intent names, as Android would, through to resumed, and reports the
     * app's process as the one in the foreground.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.pid = android.os.Process.myPid();
            // The process stays reported as foreground for the rest of the run, even once the
            // activity is paused or stopped, unlike on Android.
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.ACTIVITY_SERVICE))
                    .setProcesses(java.util.Collections.singletonList(process));
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The manifest's launcher activity started, then each activity it starts in turn until one
     * stays.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launcher);
        startServices();
        runUntil(() -> true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only a finishing activity gives way to the next one; an activity started on top of a
        // live one is not shown here, as Android would show it.
        while (activity.isFinishing() && next != null) {
            activity = start(next);
            startServices();
            runUntil(() -> true);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }
}

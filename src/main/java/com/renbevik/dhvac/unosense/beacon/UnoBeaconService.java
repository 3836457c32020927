/*
 * Runs Estimote beacon monitoring and ranging as a started and bound service, and turns beacon
 * sightings into either a NotificationActivity launch or a system notification. onStartCommand
 * builds the BeaconManager once and connects it. When the manager is ready, it monitors the region
 * for a UUID that is already set or stored in shared preferences. Entering the region starts
 * ranging; leaving it stops ranging and cancels the notification. The ranging listener filters
 * results by static flags that screens set, by a local-hour quiet period and by a last-update time
 * kept in shared preferences, then requests a one-shot location fix and keeps the beacon list for
 * getBeacons. Static methods share the in-region flag and the timestamp through a cached
 * SharedPreferences, so screens can use them without binding.
 */
package com.renbevik.dhvac.unosense.beacon;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.estimote.coresdk.common.requirements.RequirementsChecker;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class UnoBeaconService extends Service {
    /**
     * Id of the BeaconRegion built in startMonitoring; stopMonitoring(regionId) stops that region
     * whatever UUID it was built from.
     */
    String regionId = "ipcsBeacons";
    static boolean notifyActivityOpen = false;//While the notify activity is open, beacon results are ignored in the foreground

    /**
     * Returned by onBind, so a bound client gets this instance from LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Null until the first onStartCommand; setScanPeriods, resetScanIntervals and the region
     * methods assume it exists.
     */
    BeaconManager beaconManager;
    /**
     * Null until startMonitoring gets a non-empty UUID; setBeaconCallback, restartRanging and the
     * region callbacks skip their region calls while it is null.
     */
    BeaconRegion beaconRegion;

    //When false, beacon results are ignored while the app is in the foreground
    static boolean beaconListening = true;

    //Set by the app's screens: true while they are shown
    static boolean appForeground = false;

    /**
     * Set in startBeaconScanning; showNotification posts and onExitedRegion cancels under the same
     * id, 99999.
     */
    NotificationManager notificationManager;

    /**
     * Cached by getPrefs from the first context passed in.
     */
    private static SharedPreferences prefs;

    LocationManager locationManager;
    /**
     * Non-null only while a location fix is pending; the listener clears it after its first
     * update.
     */
    private LocationListener locationListener;


    /**
     * Entering after being recorded as outside resets the last update time to 0, so timeSince in
     * the ranging listener becomes the full current epoch time and the first sighting skips the 30
     * or 60 minute throttle, though not the quiet hours.
     */
    BeaconManager.BeaconMonitoringListener monitoringListener = new BeaconManager.BeaconMonitoringListener() {
        @Override
        public void onExitedRegion(BeaconRegion region) {//onExitedRegion
            Log.i("UnoBeaconService", "onExitedRegion - stopRanging");
            setInRegion(false, UnoBeaconService.this);
            if (beaconRegion != null)
                beaconManager.stopRanging(beaconRegion);
            notificationManager.cancel(99999);
        }

        @Override
        public void onEnteredRegion(BeaconRegion region, List<Beacon> list) {//onEnteredRegion
            Log.i("UnoBeaconService", "onEnteredRegion - startRanging");
            if (!isInRegion(UnoBeaconService.this))
                setLastUpdateTime(0, UnoBeaconService.this);
            setInRegion(true, UnoBeaconService.this);
            if (beaconRegion != null)
                beaconManager.startRanging(beaconRegion);
        }
    };

    public class LocalBinder extends Binder {
        public UnoBeaconService getService() {
            return UnoBeaconService.this;
        }
    }

    /**
     * Milliseconds since the epoch of the last notification, launch or quiet-hour sighting; 0 when
     * never set or after entering the region.
     */
    public static long getLastUpdateTime(Context context) {
        return getPrefs(context).getLong("Beacon_update_time-in-SharedPreference", 0);
    }

    public static void setLastUpdateTime(long value, Context context) {
        getPrefs(context).edit().putLong("Beacon_update_time-in-SharedPreference", value).apply();
    }

    public static void setAppForeground(boolean foreground) {
        UnoBeaconService.appForeground = foreground;
    }

    /**
     * The app was opened from the beacon notification at this time, which starts a new throttle
     * window.
     */
    public static void handleNotificationOpened(long time, Context context) {
        setLastUpdateTime(time, context);
    }

    public static void setNotifyActivityOpen(boolean notifyActivityOpen) {
        UnoBeaconService.notifyActivityOpen = notifyActivityOpen;
    }

    /**
     * Kept in shared preferences rather than a field, so the flag outlives a service restart;
     * isInRegion reads false when unset.
     */
    public static void setInRegion(boolean inRegion, Context context) {
        getPrefs(context).edit().putBoolean("Beacon_in-region-in-SharedPreference", inRegion).apply();
    }

    /**
     * Stamps the current time before posting, so the background 30-minute window counts from the
     * notification. The TaskStackBuilder gives NotificationActivity its parent stack, and
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent under request code 99999.
     */
    private void showNotification(String message) {
        setLastUpdateTime(Calendar.getInstance().getTimeInMillis(), this);
        Intent notifyIntent = new Intent(this, NotificationActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notifyIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(99999,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.UNO_SENSE))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .build();
        // Sound and lights are OR-ed into defaults after build, on top of what the builder set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(99999, notification);
    }

    public static void setBeaconListening(boolean isListening) {
        UnoBeaconService.beaconListening = isListening;
    }

    public static boolean isInRegion(Context context) {
        return getPrefs(context).getBoolean("Beacon_in-region-in-SharedPreference", false);
    }

    /**
     * Once cached, later context arguments are ignored.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static boolean isBeaconListening() {
        return UnoBeaconService.beaconListening;
    }

    /**
     * Each scan lasts 1500 ms, followed by a 200000 ms wait in the foreground or 100000 ms in the
     * background. Both listeners are attached before connect so they are in place when
     * onServiceReady starts monitoring.
     */
    private void startBeaconScanning() {
        Log.i("UnoBeaconService", "startBeaconScanning");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        beaconManager = new BeaconManager(this);
        beaconManager.setForegroundScanPeriod(1500, 200000);
        beaconManager.setBackgroundScanPeriod(1500, 100000);

        beaconManager.setMonitoringListener(monitoringListener);

        beaconManager.setRangingListener(createBeaconListener());
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                Log.i("UnoBeaconService", "onServiceReady");
                // A region set by startMonitoring before the connection finished is used;
                // otherwise the stored UUID is read, and an empty one leaves nothing monitored
                // until startMonitoring is called.
                if (beaconRegion != null) {
                    Log.i("UnoBeaconService", "startMonitoring");
                    beaconManager.startMonitoring(beaconRegion);
                } else {
                    String uuid = getPrefs(UnoBeaconService.this).getString("Beacon_UUID-in-SharedPreference", "");
                    if (!uuid.isEmpty())
                        startMonitoring(uuid);
                }
            }
        });
    }

    /**
     * The catch lets onDestroy carry on when beaconManager was never created.
     */
    private void stopBeaconScanning() {
        Log.i("UnoBeaconService", "startBeaconScanning");
        try {
            beaconManager.stopRanging(beaconRegion);
            beaconManager.stopMonitoring(regionId);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Both the static flag set by the screens and the library's foreground check must hold; a
     * false flag returns without asking the library.
     */
    private boolean isAppInForeground() {
        if (!appForeground) {
            return false;
        }
        // The running tasks list holds only the app's own tasks on current platforms, so the
        // process's own importance tells whether the app is on screen.
        return RequirementsChecker.isInForeground(this);
    }

    /**
     * Last beacon list that passed every filter in the ranging listener; null until then.
     */
    List<Beacon> beacons;

    /**
     * Does nothing unless fine or coarse location is granted. locationManager is reassigned only
     * after the removal, which is safe because a non-null listener implies an earlier call already
     * set the manager.
     */
    private void startLocationUpdates() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
            // A listener still waiting for its fix is replaced, not left registered.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = createLocationListener();
            locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
            // The listener asks for updates at 2000 ms and 1000 m minimums from GPS, which needs
            // fine location, and from the network provider.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1000, locationListener);
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 1000, locationListener);
        }
    }

    /**
     * One-shot listener: the first update from either provider stores longitude and latitude in
     * ToolHelper, then unregisters from both providers and clears the field. A null location still
     * unregisters it.
     */
    private LocationListener createLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    ToolHelper.setLongitude(location.getLongitude());
                    ToolHelper.setLatitude(location.getLatitude());
                }
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
                locationListener = null;
            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }
        };
    }

    /**
     * Checks run in order: empty list, foreground suppression flags, quiet hours, then throttle.
     * For example, with the app in the background and the last update at 13:40, a sighting at
     * 14:00 gives timeSince of 20 minutes, at most 30, so it returns; at 14:15 it is 35 minutes
     * and goes on.
     */
    public BeaconManager.BeaconRangingListener createBeaconListener() {

        return new BeaconManager.BeaconRangingListener() {
            @Override
            public void onBeaconsDiscovered(BeaconRegion region, List<Beacon> list) {
                if (list != null
                        && list.size() > 0) {

                    // The notify-activity and listening flags only suppress results in the
                    // foreground; in the background both are ignored.
                    if (notifyActivityOpen && isAppInForeground()) {
                        Log.i("UnoBeaconService", "NotifyActivity is opening");
                        return;
                    }
                    if (!beaconListening && isAppInForeground()) {
                        Log.i("UnoBeaconService", "Beacon not listening");
                        return;
                    }

                    // check time of current update
                    long curTime = Calendar.getInstance().getTimeInMillis();
                    // see how long it's been since the last update
                    long timeSince = curTime - getLastUpdateTime(UnoBeaconService.this);
                    // "HH" yields the local hour 0 to 23 in the device's default time zone.
                    DateFormat df = new SimpleDateFormat("HH", Locale.getDefault());
                    int hours = Integer.parseInt(df.format(new Date(curTime)));
                    // if it's later than 22:00 or earlier than 09:00 local we shouldn't notify or alert
                    if ((hours >= 22) || (hours < 9)) {
                        // Each quiet-hour sighting restarts the window, so a sighting at 08:59
                        // delays a background notification until after 09:29.
                        setLastUpdateTime(curTime, UnoBeaconService.this);
                        return;
                    }

                    // The comparison uses <=, so exactly 30 or 60 minutes is still throttled.
                    if (UnoBeaconService.this.isAppInForeground()) {
                        // only allow an update every 60 minutes
                        if (timeSince <= (1000 * 60 * 60))
                            return;
                    } else {
                        // only allow an update every 30 minutes
                        if (timeSince <= (1000 * 60 * 30))
                            return;
                    }

                    startLocationUpdates();

                    beacons = list;

                    // From the foreground, NotificationActivity opens directly, and NEW_TASK is
                    // needed to start an activity from a service context. In the background, a
                    // notification is posted instead.
                    if (isAppInForeground()) {
                        Intent intent = new Intent(UnoBeaconService.this, NotificationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("IS_FROM_NOTIFICATION", false);
                        startActivity(intent);
                    } else {
                        showNotification(getString(R.string.UNO_LEARNING));
                    }
                } else {
                    Log.i("UnoBeaconService", "no beacons");
                }
            }
        };
    }

    /**
     * Both keep the 1500 ms scan; active sets the foreground wait and passive the background wait,
     * in milliseconds.
     */
    public void setScanPeriods(int active, int passive) {
        beaconManager.setBackgroundScanPeriod(1500, passive);
        beaconManager.setForegroundScanPeriod(1500, active);
    }

    /**
     * Swaps the ranging listener while stopped. Only monitoring is restarted, so ranging with the
     * new listener resumes from onEnteredRegion; restartRanging puts the default listener back.
     * Does nothing when no region exists.
     */
    public void setBeaconCallback(BeaconManager.BeaconRangingListener beaconCallback) {
        if (beaconRegion != null) {
            beaconManager.stopMonitoring(regionId);
            beaconManager.stopRanging(beaconRegion);
            beaconManager.setRangingListener(beaconCallback);
            beaconManager.startMonitoring(beaconRegion);
        }
    }

    /**
     * beaconRegion is assigned before startMonitoring, so if the manager is still null the catch
     * keeps the region and onServiceReady monitors it later. The UUID is not written to shared
     * preferences here, and a malformed string throws IllegalArgumentException from
     * UUID.fromString, which the catch does not cover.
     */
    public void startMonitoring(String uuid) {
        try {
            if (!uuid.isEmpty()) {
                beaconRegion = new BeaconRegion(regionId, UUID.fromString(uuid), null, null);
                beaconManager.startMonitoring(beaconRegion);
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    /**
     * Restores the periods set in startBeaconScanning.
     */
    public void resetScanIntervals() {
        beaconManager.setForegroundScanPeriod(1500, 200000);
        beaconManager.setBackgroundScanPeriod(1500, 100000);
    }

    public void restartRanging() {
        if (beaconRegion != null) {
            beaconManager.stopMonitoring(regionId);
            beaconManager.stopRanging(beaconRegion);
            beaconManager.setRangingListener(createBeaconListener());
            beaconManager.startMonitoring(beaconRegion);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // clean up!
        stopBeaconScanning();
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A further start keeps the manager already scanning rather than running a second one.
        if (beaconManager == null) {
            startBeaconScanning();
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which calls startBeaconScanning again in the new service.
        return START_REDELIVER_INTENT;
    }
}

package com.renbevik.dhvac.unosense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;

import com.renbevik.dhvac.unosense.beacon.NotificationActivity;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.StandIn;
import com.renbevik.dhvac.unosense.tools.MappingDatabase;
import com.renbevik.dhvac.unosense.tools.ToolHelper;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric runs every test in one JVM, where the app's static state would pass from one test
 * to the next; each test starts it over, as a new app process would.
 */
public class AppProcess {

    public static void fresh() {
        try {
            // The static prefs is cleared to null and lastFeedbackTime to 0 through reflection; if
            // either field is renamed, every test fails here with IllegalStateException.
            java.lang.reflect.Field prefs = UnoBeaconService.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
            java.lang.reflect.Field lastFeedback = NotificationActivity.class.getDeclaredField("lastFeedbackTime");
            lastFeedback.setAccessible(true);
            lastFeedback.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Service and activity flags go back to their start values; beacon listening starts
        // enabled, the rest disabled or empty.
        UnoBeaconService.setAppForeground(false);
        UnoBeaconService.setNotifyActivityOpen(false);
        UnoBeaconService.setBeaconListening(true);
        MainActivity.setNotificationPending(false);
        MainActivity.setScanModeEnabled(false);
        NotificationActivity.setPendingName("");
        NotificationActivity.setFeedbackPending(false);
        NotificationActivity.setOpenedFromNotification(false);
        // A static collection; clearing it drops fragments attached during earlier tests.
        com.renbevik.dhvac.unosense.setting.SetupUnoActivity.attachedFragments.clear();
        // Location and readings are reset so a value left by an earlier test cannot satisfy a
        // later test's wait for fresh data.
        ToolHelper.setLongitude(-1000);
        ToolHelper.setLatitude(-1000);
        ToolHelper.setIndoorTemperature(-99);
        ToolHelper.setOutdoorTemperature(-99);
        ToolHelper.setIndoorHumidity(-99);
        ToolHelper.setOutdoorHumidity(-99);
    }

    /**
     * A fresh process on a phone with Bluetooth LE on and location granted, the HTTPS stand-in
     * running.
     */
    public static BluetoothAdapter onPhone() {
        fresh();
        BluetoothAdapter adapter = Host.bluetoothOn();
        Host.grantLocation();
        StandIn.start();
        // The returned adapter is the one simulated devices must advertise on.
        return adapter;
    }

    /**
     * An activated app: the user's ids, token, role and beacon UUID stored, and the device table
     * synced with these id and alias pairs.
     */
    public static void activated(String userId, String companyId, String token, String role, String beaconUuid,
                                 String... idsAndAliases) {
        Context app = RuntimeEnvironment.getApplication();
        // The keys are those the app reads from UNO_SENSE_INSTALLER_PREFERENCES; apply writes to
        // disk later, but the values are visible in memory at once.
        app.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("User-ID-in-SharedPreference", userId)
                .putString("Company-ID-in-SharedPreference", companyId)
                .putString("APIT-token-in-SharedPreference", token)
                .putString("Role-in-SharedPreference", role)
                .putString("Beacon_UUID-in-SharedPreference", beaconUuid).apply();
        MappingDatabase db = new MappingDatabase(app).open();
        // idsAndAliases alternates id and alias, e.g. "123AB1234567", "Lobby" makes one row, so it
        // must hold an even count.
        for (int i = 0; i < idsAndAliases.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("id", idsAndAliases[i]);
            values.put("alias", idsAndAliases[i + 1]);
            db.insert(values);
        }
    }

    /** The last code the stand-in e-mailed to this address. */
    public static String mailbox(String email) {
        try (InputStream in = new URL("https://service.example/_standin/mail/" + email).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"code\": \"(\\d+)\".*", "$1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app started from the launcher with an account activated with a code e-mailed to it, and
     * its start done.
     */
    public static Activity launched(String email) {
        try {
            HttpURLConnection request = (HttpURLConnection) new URL("https://api.service.example/api/v1/companies/users/vcode").openConnection();
            request.setRequestProperty("email", email);
            request.getResponseCode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Storing the e-mail and its code lets the launched start screen activate the account
        // without typing.
        RuntimeEnvironment.getApplication().getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("Login-email-in-SharedPreference", email)
                .putString("Verification-code-in-SharedPreference", mailbox(email)).apply();
        Activity start = Host.launch();
        // Activation and sync count as done once the latest dialog has closed.
        Assert.assertTrue("activated and synced", Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        return start;
    }

    /** The installer's app started from the launcher, then "Scan Uno Sense" tapped: the main screen in scan mode. */
    public static MainActivity scanFromLauncher() {
        Activity start = launched("installer@uno.example");
        // The tap starts the main screen by intent; Host.start runs that recorded intent and
        // returns the activity it created.
        start.findViewById(R.id.start_btn_uno).performClick();
        return Host.start(shadowOf(start).getNextStartedActivity());
    }
}

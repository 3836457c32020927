package com.renbevik.dhvac.unosense.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.AppProcess;
import com.renbevik.dhvac.unosense.FeedbackFragment;
import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.StartActivity;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.SimulatedBeacon;
import com.renbevik.dhvac.unosense.stubs.SimulatedUno;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    static final UUID BEACONS = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // the survey runs from 09:00 to 22:00: the phone's clock shows noon
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        adapter = AppProcess.onPhone();
        AppProcess.activated("u101", "c10", "tok-user-1", "user", BEACONS.toString(), "123AB1234567", "Lobby");
        Host.startServices();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void inTheBackgroundASightingPostsTheNotificationAndLeavingRemovesIt() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SimulatedBeacon beacon = new SimulatedBeacon(adapter, "00:11:22:33:44:77", BEACONS, 1, 2, -59).advertise(-60);
        idle(4000);
        Notification posted = shadowOf(notifications).getNotification(99999);
        assertEquals(app.getString(R.string.UNO_SENSE), shadowOf(posted).getContentTitle().toString());
        assertEquals(app.getString(R.string.UNO_LEARNING), shadowOf(posted).getContentText().toString());

        beacon.fallSilent();
        idle(210000);
        assertNull(shadowOf(notifications).getNotification(99999));
    }

    /** The app on screen; a beacon of the Lobby Uno comes near and the survey opens. */
    private NotificationActivity survey() {
        Host.start(new Intent(app, StartActivity.class));
        UnoBeaconService.setAppForeground(true);
        new SimulatedBeacon(adapter, "00:11:22:33:44:77", BEACONS, 1, 2, -59).advertise(-60);
        idle(4000);
        Intent opened = shadowOf(app).getNextStartedActivity();
        while (opened != null && !opened.getComponent().getClassName().equals(NotificationActivity.class.getName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(opened != null && !opened.getBooleanExtra("IS_FROM_NOTIFICATION", true));
        NotificationActivity activity = Host.start(opened);
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.UNO_LEARNING_COMFORT), shadowOf(ask).getMessage().toString());
        return activity;
    }

    private static JSONObject lastFeedback() throws Exception {
        try (InputStream in = new URL("https://service.example/_standin/feedback").openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return all.length() == 0 ? null : all.getJSONObject(all.length() - 1);
        }
    }

    @Test
    public void yesSendsTheAutomaticComfortFeedbackOnceTheUnoIsFound() throws Exception {
        new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1").advertise(adapter, -60);
        NotificationActivity activity = survey();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> {
            try {
                JSONObject sent = lastFeedback();
                return sent != null && "123AB1234567".equals(sent.getJSONObject("feedback").getString("ipcs_id"));
            } catch (Exception e) {
                return false;
            }
        }));
        JSONObject feedback = lastFeedback().getJSONObject("feedback");
        assertEquals(1, feedback.getInt("comfort"));
        assertEquals(0, feedback.getInt("hot"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noOpensTheFeedbackForThatUnoWithItsReading() {
        NotificationActivity activity = survey();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(() -> activity.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT") != null));
        FeedbackFragment feedback = (FeedbackFragment) activity.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT");
        Host.runUntil(() -> feedback.getView() != null);
        assertEquals("Lobby", ((TextView) feedback.getView().findViewById(R.id.feedbk_text_name)).getText().toString());
        assertEquals("25.0", ((TextView) feedback.getView().findViewById(R.id.feebk_current_temp)).getText().toString());
    }

    @Test
    public void laterClosesTheSurvey() {
        NotificationActivity activity = survey();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.runUntil(activity::isFinishing));
    }
}

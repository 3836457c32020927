/*
 * Drives the comfort survey end to end under Robolectric, with a simulated beacon, simulated Unos
 * and a feedback service whose records are read back as JSON. setUp shifts the default time zone
 * so the local clock reads noon, activates a user bound to the Lobby Uno and its beacon UUID, and
 * fakes the activity manager so the app looks sent to the background. Each test then brings a
 * beacon near, either in the background (a notification is posted and tapped) or in the foreground
 * (the survey opens at once). It answers the comfort dialog and checks what is sent or shown.
 * tearDown restores the zone, because TimeZone.setDefault changes it for the whole JVM.
 */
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
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.AppProcess;
import com.renbevik.dhvac.unosense.FeedbackFragment;
import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.StartActivity;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.SimulatedBeacon;
import com.renbevik.dhvac.unosense.stubs.SimulatedUno;
import com.renbevik.dhvac.unosense.tools.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * Beacon UUID the activated user is bound to in setUp; every simulated beacon in these tests
     * advertises it.
     */
    static final UUID BEACONS = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Zone captured at construction, before setUp changes the default, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // the survey runs from 09:00 to 22:00: the phone's clock shows noon
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour. For example, at 15:40 UTC this is GMT-3, so local
        // time is 12:40. Across the day the offset only ranges from GMT+12 to GMT-11, both valid
        // zones.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        adapter = AppProcess.onPhone();
        AppProcess.activated("u101", "c10", "tok-user-1", "user", BEACONS.toString(), "123AB1234567", "Lobby");
        // started from the launcher, and the services it asked for run; then Home: the app's own task
        // stays listed, its process drops to the background
        AppProcess.launched("user@uno.example");
        Host.startServices();
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = new ComponentName(app, StartActivity.class);
        // Both shadows are installed on the same ActivityManager, so the app sees its own task
        // listed and its process as cached at the same moment.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(own));
        ActivityManager.RunningAppProcessInfo home = new ActivityManager.RunningAppProcessInfo();
        home.pid = android.os.Process.myPid();
        home.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(home));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Advances the main looper's clock by millis and runs everything that falls due, including
     * delayed posts. This is how the tests let scans and timeouts happen without real waiting.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void inTheBackgroundASightingPostsTheNotificationAndLeavingRemovesIt() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Major 1, minor 2 is the Lobby Uno's beacon, advertised at -60 dBm with -59 as its
        // calibrated power.
        SimulatedBeacon beacon = new SimulatedBeacon(adapter, "00:11:22:33:44:77", BEACONS, 1, 2, -59).advertise(-60);
        // Four seconds is enough for the service to see the sighting and post its notification.
        idle(4000);
        Notification posted = shadowOf(notifications).getNotification(99999);
        assertEquals(app.getString(R.string.UNO_SENSE), shadowOf(posted).getContentTitle().toString());
        assertEquals(app.getString(R.string.UNO_LEARNING), shadowOf(posted).getContentText().toString());

        beacon.fallSilent();
        // The beacon is silent for 210 seconds, long enough for the app to treat the user as
        // having left and to cancel the notification.
        idle(210000);
        assertNull(shadowOf(notifications).getNotification(99999));
    }

    /** In the background, a beacon of the Uno (the Lobby's: minor 2) comes near; its notification is tapped. */
    private Intent notificationTapped(int minor) {
        new SimulatedBeacon(adapter, "00:11:22:33:44:77", BEACONS, 1, minor, -59).advertise(-60);
        idle(4000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent can carry a whole back stack; the last saved intent is
        // the activity placed on top, the one the tap shows.
        Intent[] stack = shadowOf(shadowOf(notifications).getNotification(99999).contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    /** The survey opens and asks about comfort. */
    private NotificationActivity asks(Intent opened) {
        // Host.runUntil is asserted true, so the test fails here if the comfort question never
        // appears on a showing dialog.
        NotificationActivity activity = Host.start(opened);
        assertTrue(Host.runUntil(() -> {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            return ask != null && ask.isShowing()
                    && app.getString(R.string.UNO_LEARNING_COMFORT).equals(String.valueOf(shadowOf(ask).getMessage()));
        }));
        return activity;
    }

    /** The app on screen; a beacon of the Lobby Uno comes near and the survey opens at once. */
    private NotificationActivity survey() {
        Host.start(new Intent(app, StartActivity.class));
        // Lets the start screen's own dialog close first, so the comfort dialog found later is not
        // mistaken for it.
        Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Marking the app as in the foreground before the sighting makes the service start the
        // survey directly instead of posting a notification.
        UnoBeaconService.setAppForeground(true);
        new SimulatedBeacon(adapter, "00:11:22:33:44:77", BEACONS, 1, 2, -59).advertise(-60);
        idle(4000);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started on the way; the queue is drained until the
        // survey's own start is found.
        while (opened != null && !opened.getComponent().getClassName().equals(NotificationActivity.class.getName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        // The extra defaults to true, so the check passes only when the intent carries an explicit
        // false.
        assertTrue(opened != null && !opened.getBooleanExtra("IS_FROM_NOTIFICATION", true));
        return asks(opened);
    }

    private static JSONArray feedbacks() {
        // Returns every feedback record the service has received, oldest first. Tests take the
        // length as a baseline and read the new record at that index.
        try (InputStream in = new URL("https://service.example/_standin/feedback").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can be called inside the lambdas given
            // to Host.runUntil.
            throw new IllegalStateException(e);
        }
    }

    /** Yes: the beacon is looked up, then its Uno scanned for until it advertises. */
    private void yes(NotificationActivity activity) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A non-null scanner shows the beacon lookup finished and the scan for the Uno began.
        assertTrue(Host.runUntil(() -> activity.scanner != null));
        // One more second lets the scan see the Uno that is already advertising.
        idle(1000);
    }

    @Test
    public void yesFromTheNotificationSendsTheComfortFeedbackOnceInTenMinutes() throws Exception {
        // The Lobby Uno must already be advertising before the tap, or the scan started by yes
        // would find nothing.
        new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1").advertise(adapter, -60);
        int sent = feedbacks().length();
        Intent tapped = notificationTapped(2);
        NotificationActivity activity = asks(tapped);
        yes(activity);
        // A new record appears at index sent. For example, with 4 earlier records, the comfort
        // answer lands at index 4.
        assertTrue(Host.runUntil(() -> feedbacks().length() > sent));
        JSONObject feedback = feedbacks().getJSONObject(sent).getJSONObject("feedback");
        assertEquals("123AB1234567", feedback.getString("ipcs_id"));
        assertEquals(1, feedback.getInt("comfort"));
        assertEquals(0, feedback.getInt("hot"));
        assertTrue(activity.isFinishing());

        // The same tapped intent is opened again and answered yes, well within ten minutes of the
        // first answer.
        NotificationActivity again = asks(tapped);
        yes(again);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) ToolHelper.threadPool;
        // The wait ends only once ipcsId is empty and the request pool is idle with nothing
        // queued. Only then would a second send have already happened.
        assertTrue("the Uno is found again", Host.runUntil(() -> "".equals(again.ipcsId)
                && requests.getActiveCount() == 0 && requests.getQueue().isEmpty()));
        // Exactly one record was added across both answers, so the second yes sent nothing.
        assertEquals(sent + 1, feedbacks().length());
    }

    @Test
    public void noFromTheNotificationOpensTheFeedbackForThatUnoWithItsReading() {
        NotificationActivity activity = asks(notificationTapped(2));
        // The negative answer opens the feedback form for the Uno near the user instead of sending
        // a comfort record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(() -> activity.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT") != null));
        FeedbackFragment feedback = (FeedbackFragment) activity.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT");
        // The fragment can be found before its view is created, so the test waits for the view
        // too.
        Host.runUntil(() -> feedback.getView() != null);
        assertEquals("Lobby", ((TextView) feedback.getView().findViewById(R.id.feedbk_text_name)).getText().toString());
        // 25.0 is the Lobby Uno's simulated temperature reading, shown as the current temperature.
        assertEquals("25.0", ((TextView) feedback.getView().findViewById(R.id.feebk_current_temp)).getText().toString());
        ListView feelings = feedback.getView().findViewById(R.id.feedbk_list);
        // Builds the first row of the feelings list directly from the adapter, to check the colour
        // of its text.
        TextView feeling = feelings.getAdapter().getView(0, null, feelings).findViewById(R.id.list_text_comment);
        assertEquals("readable on the white form", ContextCompat.getColor(app, R.color.gray_button), feeling.getCurrentTextColor());
    }

    @Test
    public void aUnoWithoutATemperatureOpensTheFormWithNoDataAndItIsSent() throws Exception {
        // Minor 5 is a beacon whose Uno has no temperature reading.
        NotificationActivity activity = asks(notificationTapped(5));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(() -> activity.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT") != null));
        View form = ((FeedbackFragment) activity.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT")).getView();
        assertEquals(app.getString(R.string.no_data_symbol), ((TextView) form.findViewById(R.id.feebk_current_temp)).getText().toString());
        int sent = feedbacks().length();
        // Picking row 3 and sending is expected to produce a record with cold set to "1", as a
        // string rather than a number.
        shadowOf((ListView) form.findViewById(R.id.feedbk_list)).performItemClick(3);
        form.findViewById(R.id.feedback_btn).performClick();
        // Gives the send time to run and to raise the confirmation dialog that is answered next.
        idle(5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> feedbacks().length() > sent));
        JSONObject feedback = feedbacks().getJSONObject(sent).getJSONObject("feedback");
        assertEquals("135GH0000002", feedback.getString("ipcs_id"));
        assertEquals("1", feedback.getString("cold"));
    }

    @Test
    public void laterClosesTheSurvey() {
        NotificationActivity activity = survey();
        // The neutral button answers Later.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.runUntil(activity::isFinishing));
    }
}

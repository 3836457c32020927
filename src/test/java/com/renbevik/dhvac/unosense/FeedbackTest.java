package com.renbevik.dhvac.unosense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.beacon.NotificationActivity;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.SimulatedBeacon;
import com.renbevik.dhvac.unosense.stubs.SimulatedUno;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Set as the user's beacon UUID at activation and used again by the beacon in the switch test.
     */
    static final UUID BEACONS = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    /**
     * Root view of the open FeedbackFragment; tap, ticked and the tests look up views in it.
     */
    private View dialog;

    @Before
    public void setUp() {
        adapter = AppProcess.onPhone();
        AppProcess.activated("u101", "c10", "tok-user-1", "user", BEACONS.toString(),
                "123AB1234567", "Lobby", "456CD7654321", "Office");
    }

    /** The main screen with the Lobby Uno's readings, and the feedback dialog opened on it. */
    private MainActivity openFeedback(boolean unoAround) {
        if (unoAround) {
            // The advertised name carries the Lobby id with a suffix; scan mode makes the main
            // screen take readings from this device.
            new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1").advertise(adapter, -60);
            MainActivity.setScanModeEnabled(true);
        } else {
            MainActivity.setScanModeEnabled(false);
            // With no device nearby, the pending name tells the main screen which device the
            // feedback is about.
            NotificationActivity.setPendingName("123AB1234567");
        }
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        Host.startServices();
        Host.locate(25.0, 121.5);
        // 8000 ms of virtual time for scan cycles and readings before the screen is polled.
        idle(8000);
        // Ready once comfort shows GREAT and the outdoor temperature has replaced the placeholder
        // "--".
        assertTrue(Host.runUntil(() -> app.getString(R.string.GREAT).equals(
                ((TextView) main.findViewById(R.id.main_text_comfort_level)).getText().toString())
                && !"--".equals(((TextView) main.findViewById(R.id.main_text_out_temp)).getText().toString())));
        main.findViewById(R.id.main_btn_feedbk).performClick();
        Host.runUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT") != null);
        // The wait above is not asserted, so a fragment that never appears fails here with a
        // NullPointerException.
        dialog = ((FeedbackFragment) main.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT")).getView();
        return main;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(int row) {
        ListView list = dialog.findViewById(R.id.feedbk_list);
        shadowOf(list).performItemClick(row);
    }

    private boolean ticked(int row) {
        ListView list = dialog.findViewById(R.id.feedbk_list);
        // Each row is a LinearLayout whose second child is the CheckedTextView; getChildAt counts
        // only rows on screen, so the row must be visible.
        return ((CheckedTextView) ((LinearLayout) list.getChildAt(row)).getChildAt(1)).isChecked();
    }

    private static JSONObject lastFeedback() throws Exception {
        try (InputStream in = new URL("https://service.example/_standin/feedback").openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return all.getJSONObject(all.length() - 1);
        }
    }

    @Test
    public void feelingsFollowTheirRulesAndTheFeedbackIsSentWithTheReadings() throws Exception {
        openFeedback(true);
        assertEquals("Lobby", ((TextView) dialog.findViewById(R.id.feedbk_text_name)).getText().toString());
        dialog.findViewById(R.id.feedback_btn).performClick();
        // Sending with nothing ticked only shows the NO_FEEDBACK toast.
        assertEquals(app.getString(R.string.NO_FEEDBACK), ShadowToast.getTextOfLatestToast());

        // Rows by index, as the assertion messages show: 0 stuffy, 1 windy, 2 comfortable, 3 cold,
        // 4 hot.
        tap(0);
        tap(1);
        assertFalse("stuffy and windy exclude each other", ticked(0));
        tap(3);
        tap(4);
        assertFalse("cold and hot exclude each other", ticked(3));
        tap(2);
        assertFalse("comfortable clears the others", ticked(1) || ticked(4));
        // Ticking hot after comfortable unticks comfortable, so the exclusion works both ways.
        tap(4);
        assertFalse(ticked(2));

        CheckBox target = dialog.findViewById(R.id.checkedTextView);
        target.setChecked(true);
        EditText temperature = dialog.findViewById(R.id.feebk_edit_temp);
        // In hot mode add stops at the indoor reading of 25.0; two minus taps then give 24.0, so
        // each step is 0.5.
        dialog.findViewById(R.id.feedbk_btn_add).performClick();
        assertEquals("hot mode is bounded by the reading", "25.0", temperature.getText().toString());
        dialog.findViewById(R.id.feedbk_btn_minus).performClick();
        dialog.findViewById(R.id.feedbk_btn_minus).performClick();
        assertEquals("24.0", temperature.getText().toString());

        // 15.0 is out of range, so sending shows temp_over_range, unticks the target box and sends
        // nothing.
        temperature.setText("15.0");
        dialog.findViewById(R.id.feedback_btn).performClick();
        assertEquals(app.getString(R.string.temp_over_range),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertFalse("a target out of range is cleared", target.isChecked());
        target.setChecked(true);
        temperature.setText("24.0");
        // A nearer device with no name appears while sending; the send must still succeed, and the
        // readings asserted below are still the Lobby ones.
        SimulatedUno nameless = new SimulatedUno(adapter, "00:11:22:33:44:99", "");
        nameless.advertise(adapter, -40);
        shadowOf(nameless.device).setName(null);
        dialog.findViewById(R.id.feedback_btn).performClick();
        idle(1000);
        assertTrue(Host.runUntil(() -> app.getString(R.string.UPLOAD_SUCCESS).equals(ShadowToast.getTextOfLatestToast())));
        // Feelings are sent as "1" or "0" strings next to the readings and the latitude from
        // Host.locate, and the expected temperature goes under enhance.
        JSONObject sent = lastFeedback();
        JSONObject feelings = sent.getJSONObject("feedback");
        assertEquals("u101", sent.getString("user_id"));
        assertEquals("1", feelings.getString("hot"));
        assertEquals("0", feelings.getString("cold"));
        assertEquals(25.0, feelings.getDouble("indoor_temperature"), 0.01);
        assertEquals(55.0, feelings.getDouble("indoor_humidity"), 0.01);
        assertEquals(27.5, feelings.getDouble("outdoor_temperature"), 0.01);
        assertEquals(25.0, feelings.getDouble("latitude"), 0.01);
        assertEquals("24.0", sent.getJSONObject("enhance").getString("expected_temperature"));
    }

    @Test
    public void withNoUnoAroundItAsksBeforeSending() throws Exception {
        openFeedback(false);
        tap(2);
        dialog.findViewById(R.id.feedback_btn).performClick();
        // The wait lets the search for a nearby device give up before the question is shown.
        idle(5000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.UNO_SENSE_NOT_FOUND) + "\n" + app.getString(R.string.confirm_sending),
                shadowOf(ask).getMessage().toString());
        // Confirming sends anyway, and comfortable goes out as comfort "1".
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> app.getString(R.string.UPLOAD_SUCCESS).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", lastFeedback().getJSONObject("feedback").getString("comfort"));
    }

    @Test
    public void comfortableIsSentWhateverTheReading() throws Exception {
        MainActivity.setScanModeEnabled(false);
        // This id is not in the device table and its indoor reading is 36.5, yet comfortable must
        // still be sent with the id as ipcs_id.
        NotificationActivity.setPendingName("246IJ0000003");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        Host.startServices();
        Host.locate(25.0, 121.5);
        assertTrue(Host.runUntil(() -> "36.5".equals(((TextView) main.findViewById(R.id.main_text_in_temp)).getText().toString())));
        main.findViewById(R.id.main_btn_feedbk).performClick();
        Host.runUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT") != null);
        dialog = ((FeedbackFragment) main.getFragmentManager().findFragmentByTag("TAG_OF_FEEDBACK_FRAGMENT")).getView();
        tap(2);
        dialog.findViewById(R.id.feedback_btn).performClick();
        idle(5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> app.getString(R.string.UPLOAD_SUCCESS).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("246IJ0000003", lastFeedback().getJSONObject("feedback").getString("ipcs_id"));
    }

    @Test
    public void aNearerBeaconOfAnotherUnoOffersToSwitch() {
        openFeedback(true);
        // A beacon of the user's UUID with minor 3 advertises at -50, stronger than the Lobby
        // device's -60; after enough cycles the app offers to switch, and accepting changes the
        // dialog's name to Office.
        new SimulatedBeacon(adapter, "00:11:22:33:44:77", BEACONS, 1, 3, -59).advertise(-50);
        idle(12000);
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.UNO_LEARNING_ANOTHER).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView name = dialog.findViewById(R.id.feedbk_text_name);
        assertTrue(Host.runUntil(() -> "Office".equals(name.getText().toString())));
    }
}

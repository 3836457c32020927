/*
 * Follows installer activation from the start screen: the terms dialog whose agree button waits
 * for the checkbox, then the e-mail step that rejects a bad address and sends a code. The code
 * check then rejects a wrong code and, with the right one, stores the user's identifiers and token
 * in preferences. After activation it checks that the device table in MappingDatabase is filled
 * and that a Bluetooth LE scan is running. A second test checks that each later start activates
 * again without duplicating rows, and that a reply arriving after the start screen is paused opens
 * no dialog.
 */
package com.renbevik.dhvac.unosense.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.StartActivity;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.tools.MappingDatabase;
import com.renbevik.dhvac.unosense.tools.ToolHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes its activation values to; the keys below are read
     * back after activation.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE);
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Kept so the first test can check that a scan callback was registered on this adapter's
        // LE scanner.
        adapter = com.renbevik.dhvac.unosense.AppProcess.onPhone();
    }

    /**
     * Counts MappingDatabase rows for one serial, opening the database on each call and closing
     * the cursor. Polling it inside runUntil shows when the sync has written, and a count of
     * exactly 1 also shows there are no duplicates.
     */
    private static int rows(String id) {
        MappingDatabase db = new MappingDatabase(RuntimeEnvironment.getApplication()).open();
        Cursor cursor = db.queryById(id);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void termsThenEmailCodeActivatesTheInstaller() throws Exception {
        Activity start = Host.launch();
        start.findViewById(R.id.start_btn_activate).performClick();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        Button agree = terms.findViewById(R.id.info_btn_agree);
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled());
        terms.findViewById(R.id.info_check_agree).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertTrue(Host.runUntil(() -> start.findViewById(R.id.email_edit_email) != null));

        EditText email = start.findViewById(R.id.email_edit_email);
        email.setText("not an e-mail");
        start.findViewById(R.id.email_btn_resend).performClick();
        assertEquals(app.getString(R.string.VALID_EMAIL_FIRST), ShadowToast.getTextOfLatestToast());

        email.setText("installer@uno.example");
        start.findViewById(R.id.email_btn_resend).performClick();
        assertTrue(Host.runUntil(() -> start.findViewById(R.id.layout_vcode).getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.SENT_VERIFICATION_CODE), ShadowToast.getTextOfLatestToast());
        // Reads the code the simulated service sent to that address.
        String code = com.renbevik.dhvac.unosense.AppProcess.mailbox("installer@uno.example");

        EditText vcode = start.findViewById(R.id.email_edit_vcode);
        // Picks a six-digit code that surely differs from the real one: 111111 if the sent code is
        // 000000, otherwise 000000.
        vcode.setText(code.equals("000000") ? "111111" : "000000");
        Button ok = start.findViewById(R.id.email_btn_OK);
        ok.performClick();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app.getString(R.string.ACTIVATION_ERROR),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().hide();

        vcode.setText(code);
        ok.performClick();
        // Success shows as the OK button's label turning to SCAN_UNO_SENSE; the stored values are
        // only checked after that.
        assertTrue(Host.runUntil(() -> app.getString(R.string.SCAN_UNO_SENSE).equals(ok.getText().toString())));
        assertEquals("u100", prefs.getString("User-ID-in-SharedPreference", ""));
        assertEquals("c10", prefs.getString("Company-ID-in-SharedPreference", ""));
        assertEquals("tok-installer-1", prefs.getString("APIT-token-in-SharedPreference", ""));
        assertEquals("installer", prefs.getString("Role-in-SharedPreference", ""));
        assertEquals("b9407f30-f5f8-466e-aff9-25556b57fe6d", prefs.getString("Beacon_UUID-in-SharedPreference", ""));
        assertTrue("device table synced", Host.runUntil(() -> rows("123AB1234567") == 1));
        assertTrue("beacon region monitored", Host.runUntil(() ->
                !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
    }

    @Test
    public void everyStartReactivatesAndSyncsTheDeviceTable() {
        // Starts with an account already set up for this e-mail, which gets the user token
        // tok-user-1 instead of the installer one.
        com.renbevik.dhvac.unosense.AppProcess.launched("user@uno.example");
        assertTrue(Host.runUntil(() -> rows("123AB1234567") == 1 && rows("456CD7654321") == 1));
        assertEquals("tok-user-1", prefs.getString("APIT-token-in-SharedPreference", ""));

        Host.launch();
        // The condition never holds, so this spends the whole runUntil span letting the relaunch's
        // activation and sync finish; one row per serial afterwards proves the second sync added
        // no duplicates.
        Host.runUntil(() -> false);
        assertEquals(1, rows("123AB1234567"));
        assertEquals(1, rows("456CD7654321"));

        // left while activating: the late reply starts no sync
        org.robolectric.android.controller.ActivityController<StartActivity> left =
                org.robolectric.Robolectric.buildActivity(StartActivity.class).create().start().resume();
        int shown = ShadowDialog.getShownDialogs().size();
        // Pausing right after resume leaves the activation request in flight.
        left.pause();
        java.util.concurrent.ThreadPoolExecutor requests = (java.util.concurrent.ThreadPoolExecutor) ToolHelper.threadPool;
        // Waits until ToolHelper's pool has no running or queued request, then runs whatever those
        // requests posted to the main looper, so a late reply has had its chance to open a dialog.
        assertTrue(Host.runUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}

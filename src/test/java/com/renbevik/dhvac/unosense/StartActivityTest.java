/*
 * Checks the start screen's launch checks from a reset app state: the beacon service start, the
 * Bluetooth enable request, the missing-BLE dialog, the location permission request and its
 * refusal, the offline dialog and the info dialog. Each test sets through Host only the conditions
 * it needs before Host.launch. A test that skips bluetoothOn or grantLocation therefore sees the
 * matching dialog or request instead of the normal screen.
 */
package com.renbevik.dhvac.unosense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() {
        // Resets the app state before each test; the first test expects the Activate label and a
        // disabled Uno button in this state.
        AppProcess.fresh();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchOpensTheStartScreenAndStartsTheBeaconService() {
        // peekNextStartedService reads the queued service start without removing it, and it is
        // checked before any activity is launched, so the service is already started at this
        // point.
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(UnoBeaconService.class.getName(), service.getComponent().getClassName());

        Host.bluetoothOn();
        Host.grantLocation();
        Activity activity = Host.launch();
        assertTrue(activity instanceof StartActivity);
        assertEquals("Activate", ((TextView) activity.findViewById(R.id.start_btn_activate)).getText().toString());
        assertFalse(activity.findViewById(R.id.start_btn_uno).isEnabled());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndTellsARefusal() {
        // BLE is reported as present but Bluetooth is left off, so the launch asks to enable it;
        // cancelling that request must toast the no-Bluetooth text.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Host.grantLocation();
        Activity activity = Host.launch();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.alertdialog_nobluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBleTheNoBleDialogShows() {
        Host.grantLocation();
        // Neither bluetoothOn nor a BLE feature is set here, so the launch stops at the no-BLE
        // dialog.
        Host.launch();
        assertEquals(app.getString(R.string.alertdialog_noble), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void locationIsAskedAndARefusalShowsTheGpsWarning() {
        Host.bluetoothOn();
        Activity activity = Host.launch();
        // Location is not granted, so the launch asks for it with request code 2201; two denials
        // bring up the GPS warning.
        assertEquals(2201, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2201, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.warning_without_gps), message(ShadowAlertDialog.getLatestAlertDialog()));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After the dialog is dismissed, a result with empty arrays must show the warning again.
        activity.onRequestPermissionsResult(2201, new String[0], new int[0]);
        assertTrue("an interrupted request counts as refused", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void offlineTheNoInternetDialogShows() {
        Host.bluetoothOn();
        Host.grantLocation();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.launch();
        assertEquals(app.getString(R.string.NO_INTERNET_CONN), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void theInfoButtonShowsTheLegalPageAndTheVersion() {
        Host.bluetoothOn();
        Host.grantLocation();
        Activity activity = Host.launch();
        activity.findViewById(R.id.start_btn_info).performClick();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.legal_page), ((TextView) info.findViewById(R.id.info_text_title)).getText().toString());
        String page = shadowOf((WebView) info.findViewById(R.id.info_view_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(app.getString(R.string.legal_content)));
        TextView version = info.findViewById(R.id.text_version);
        // Each tap on the version text toggles it between the version string and empty text.
        version.performClick();
        assertEquals("Uno Sense 1.8.1", version.getText().toString());
        version.performClick();
        assertEquals("", version.getText().toString());
    }
}

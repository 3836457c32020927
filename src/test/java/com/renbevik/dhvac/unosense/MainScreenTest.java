/*
 * Drives the main screen under Robolectric against simulated Uno devices, a scripted location fix
 * and the app's weather lookup. It checks what the screen shows after scan mode, pull-to-refresh,
 * picking from the list, a QR code, chart touches, the location permission and network failures.
 * Each test first advertises the SimulatedUno devices it needs on the adapter from setUp, then
 * starts MainActivity, then gives a fix with Host.locate and advances the main looper with idle.
 * Readings and outdoor weather only appear once both a device and a location are in. Results from
 * other screens go back through result, so the activity sees the usual pause, result, resume
 * order.
 */
package com.renbevik.dhvac.unosense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.renbevik.dhvac.unosense.setting.ListSacnnedUno;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.SimulatedUno;
import com.renbevik.dhvac.unosense.tools.CaptureActivityAnyOrientation;
import com.renbevik.dhvac.unosense.tools.ScanDialogFragment;
import com.renbevik.dhvac.unosense.tools.SiriWaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The phone's Bluetooth adapter from AppProcess.onPhone; every SimulatedUno advertises on it,
     * so setUp must run before a test creates one.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = AppProcess.onPhone();
        // Puts the app in the activated state with the user, company, token and role that
        // ActivationTest reads back from preferences, followed by serial and name pairs; the tests
        // below show 123AB1234567 as Lobby, 456CD7654321 as Office and 789EF0000001 as Storage.
        AppProcess.activated("u100", "c10", "tok-installer-1", "installer", "",
                "123AB1234567", "Lobby", "456CD7654321", "Office", "789EF0000001", "Storage");
    }

    private void idle(long millis) {
        // Advances the main looper's clock by the given span and runs every task that falls due,
        // so timed scans and delayed posts finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void scanModeFindsTheNearestUnoAndShowsItsData() {
        // The two devices differ only in signal strength: -50 is stronger than -70, so the second
        // one, 456CD7654321, is the nearest, and the screen must end up naming it Office.
        new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1").advertise(adapter, -70);
        new SimulatedUno(adapter, "00:11:22:33:44:56", "456CD7654321.1").advertise(adapter, -50);
        MainActivity main = AppProcess.scanFromLauncher();
        ScanDialogFragment scan = (ScanDialogFragment) main.getFragmentManager().findFragmentByTag("ScanWaveFragment");
        SiriWaveView wave = scan.getView().findViewById(R.id.wave_view);
        assertEquals("the animator drives the wave", 1.0f, wave.getAmplitude(), 0.001f);
        Canvas canvas = new Canvas();
        wave.draw(canvas);
        RectF drawn = new RectF();
        // Reads the bounds of the last path the wave drew; a height over 10 pixels shows that the
        // curve swings rather than lying flat.
        shadowOf(shadowOf(canvas).getDrawnPath(shadowOf(canvas).getPathPaintHistoryCount() - 1)).fillBounds(drawn);
        assertTrue("the wave rises", drawn.height() > 10);
        shadowOf(shadowOf(canvas).getDrawnPath(0)).fillBounds(drawn);
        assertTrue("the first stroke draws the first wave", drawn.height() > 10);

        Host.locate(22.6, 120.3);
        // Eight seconds of looper time lets the scan run out and the nearest device be chosen; the
        // runUntil below still waits for the comfort text, because the reply may land later.
        idle(8000);
        assertTrue(Host.runUntil(() -> app.getString(R.string.CAUTION).equals(text(main, R.id.main_text_comfort_level))));
        assertEquals("Office", text(main, R.id.main_text_uno_name));
        assertEquals("44.0", text(main, R.id.main_text_pm25));
        // A PM2.5 of 44.0 is drawn in the warning red, while the 12.0 in
        // pickingFromTheListShowsThatUno stays gray.
        assertEquals(ContextCompat.getColor(app, R.color.warn_red), color(main, R.id.main_text_pm25));
        assertEquals("1210.0", text(main, R.id.main_text_co2));
        assertEquals("0.640", text(main, R.id.main_text_tvoc));
        assertEquals("29.4", text(main, R.id.main_text_in_temp));
        assertEquals("73.0", text(main, R.id.main_text_in_humi));
        assertEquals(app.getString(R.string.CAUTION), text(main, R.id.main_text_comfort_level));
        // The outdoor values come from the fix at 22.6, 120.3 given above, not from the device.
        assertEquals("Kaohsiung/ TW", text(main, R.id.main_text_location));
        assertEquals("29.8", text(main, R.id.main_text_out_temp));
        assertEquals(R.drawable.weather_sunny, shadowOf(((android.widget.ImageView) main.findViewById(R.id.main_img_weather)).getDrawable()).getCreatedFromResId());
    }

    private int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until the device reply and its comfort index are shown. */
    private boolean shown(Activity main, int comfort) {
        return Host.runUntil(() -> app.getString(comfort).equals(text(main, R.id.main_text_comfort_level)));
    }

    /** Hands an activity result back to the main screen the way Android does: paused, result, resumed. */
    private void result(ActivityController<MainActivity> controller, Intent request, int code, Intent data) {
        controller.pause();
        shadowOf(controller.get()).receiveResult(request, code, data);
        controller.resume();
    }

    @Test
    public void withNoUnoAroundTheScanSaysSo() {
        // With scan mode on, starting MainActivity opens the scan dialog under the tag
        // ScanWaveFragment; no device is advertised here, so the scan ends with the no-device
        // note.
        MainActivity.setScanModeEnabled(true);
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        ScanDialogFragment scan = (ScanDialogFragment) main.getFragmentManager().findFragmentByTag("ScanWaveFragment");
        Host.locate(25.0, 121.5);
        idle(8000);
        TextView note = scan.getView().findViewById(R.id.scan_text);
        assertTrue(Host.runUntil(() -> app.getString(R.string.NO_UNO_SENSE_NOTES).equals(note.getText().toString())));
        // The device name keeps the no-data symbol because nothing was chosen.
        assertEquals(app.getString(R.string.no_data_symbol), text(main, R.id.main_text_uno_name));
    }

    @Test
    public void pullToRefreshFetchesTheReadingsAgain() throws Exception {
        new SimulatedUno(adapter, "00:11:22:33:44:56", "456CD7654321.1").advertise(adapter, -50);
        MainActivity.setScanModeEnabled(true);
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        Host.locate(22.6, 120.3);
        idle(8000);
        assertTrue(shown(main, R.string.CAUTION));

        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly instead of faking a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.main_refresh))).onRefresh();
        // The comfort text drops to NO_DATA at once, which proves that a new request started; the
        // next line waits for the same reading to come back.
        assertEquals(app.getString(R.string.NO_DATA), text(main, R.id.main_text_comfort_level));
        assertTrue(shown(main, R.string.CAUTION));
        assertEquals("Office", text(main, R.id.main_text_uno_name));
    }

    @Test
    public void pickingFromTheListShowsThatUno() {
        new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1").advertise(adapter, -70);
        new SimulatedUno(adapter, "00:11:22:33:44:56", "456CD7654321.1").advertise(adapter, -50);
        MainActivity.setScanModeEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        Host.locate(22.6, 120.3);
        idle(8000);
        assertTrue(shown(main, R.string.CAUTION));

        main.findViewById(R.id.main_btn_scan).performClick();
        // The scan button starts the list screen for a result; that intent is started as its own
        // activity and later handed to result as the request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ListSacnnedUno list = Host.start(request);
        idle(8000);
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        // The adapter does not fix the row order, so the Lobby row is found by its serial prefix:
        // row 0 if it starts with 123AB, otherwise row 1.
        int lobby = rows.getAdapter().getItem(0).toString().startsWith("123AB") ? 0 : 1;
        assertEquals("Lobby", ((TextView) rows.getAdapter().getView(lobby, null, rows)
                .findViewById(R.id.list_text_name)).getText().toString());
        shadowOf(rows).performItemClick(lobby);
        assertTrue(list.isFinishing());
        // The list screen finishes with result code 200, and that code is passed on unchanged to
        // the main screen.
        assertEquals(200, shadowOf(list).getResultCode());
        result(controller, request, 200, shadowOf(list).getResultIntent());
        assertEquals("Lobby", text(main, R.id.main_text_uno_name));
        assertTrue(shown(main, R.string.GREAT));
        assertEquals("12.0", text(main, R.id.main_text_pm25));
        assertEquals(ContextCompat.getColor(app, R.color.normal_gray), color(main, R.id.main_text_pm25));
    }

    @Test
    public void aQrCodeSelectsItsUnoAndAWrongOneIsTold() {
        MainActivity.setScanModeEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        ScanDialogFragment scan = (ScanDialogFragment) main.getFragmentManager().findFragmentByTag("ScanWaveFragment");
        // The QR button in the scan dialog starts CaptureActivityAnyOrientation for a result with
        // request code 49374.
        scan.getView().findViewById(R.id.scan_btn_qrcode).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult qr = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(49374, qr.requestCode);
        assertEquals(CaptureActivityAnyOrientation.class.getName(), qr.intent.getComponent().getClassName());

        // A scanned text that is not a device serial only raises the wrong-QR toast and leaves the
        // shown device as it was.
        result(controller, qr.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a device"));
        assertEquals(app.getString(R.string.wrong_qrcode), ShadowToast.getTextOfLatestToast());

        // 789EF0000001 is a known serial named Storage, but no SimulatedUno is advertised in this
        // test. So the name switches while the readings fall back to NO_DATA, the no-signal
        // picture and an UNABLE_GET_DATA toast.
        result(controller, qr.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "789EF0000001"));
        assertEquals("Storage", text(main, R.id.main_text_uno_name));
        assertTrue("an index out of range has no data", Host.runUntil(() ->
                ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.UNABLE_GET_DATA))));
        assertEquals(app.getString(R.string.NO_DATA), text(main, R.id.main_text_comfort_level));
        assertEquals(R.drawable.pic_no_signal, image(main, R.id.main_img_comfort));
    }

    @Test
    public void theTwoChartsShowTheSameTime() {
        new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1").advertise(adapter, -70);
        MainActivity.setScanModeEnabled(true);
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        Host.locate(25.0, 121.5);
        idle(8000);
        assertTrue(shown(main, R.string.GREAT));
        LineChart temp = main.findViewById(R.id.main_chart_plot_temp);
        LineChart humi = main.findViewById(R.id.main_chart_plot_humi);
        // The x of the first temperature entry; highlighting it on the temperature chart must show
        // that point's values, 24.1 and 55.0, and move the humidity chart's highlight to the same
        // x.
        float firstPoint = temp.getData().getDataSets().get(0).getEntries().get(0).getX();
        temp.highlightValue(firstPoint, 0);
        assertEquals("24.1", text(main, R.id.main_text_in_temp));
        assertEquals("55.0", text(main, R.id.main_text_in_humi));
        assertEquals(firstPoint, humi.getHighlighted().getX(), 0.01f);

        // An ACTION_UP at x -500 lies outside the chart, so it clears the highlight: the
        // temperature text returns to 25.0, humidity stays 55.0, and the humidity chart loses its
        // highlight too.
        android.view.MotionEvent tapBeside = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, -500, 10, 0);
        temp.onTouchEvent(tapBeside);
        assertEquals("25.0", text(main, R.id.main_text_in_temp));
        assertEquals("55.0", text(main, R.id.main_text_in_humi));
        assertEquals(null, humi.getHighlighted());
    }

    @Test
    public void withoutAUnoTheWeatherIsForTheLocation() {
        MainActivity.setScanModeEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        // Request code 2201 is the location request seen in StartActivityTest; empty arrays must
        // bring up the same GPS warning as a refusal.
        main.onRequestPermissionsResult(2201, new String[0], new int[0]);
        assertEquals("an interrupted request counts as refused", app.getString(R.string.warning_without_gps),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Waits until the activity has registered for location updates.
        assertTrue(Host.runUntil(() -> !shadowOf(location).getLocationUpdateListeners().isEmpty()));
        // Pausing must remove every location listener and resuming must register again; otherwise
        // the fix given next would never reach the screen.
        controller.pause();
        assertTrue("no fix asked for while away", shadowOf(location).getLocationUpdateListeners().isEmpty());
        controller.resume();
        Host.locate(25.0, 121.5);
        assertTrue(Host.runUntil(() -> "Taipei/ TW".equals(text(main, R.id.main_text_location))));
        // The outdoor humidity and weather picture come from the Taipei fix alone, since no Uno is
        // advertised here.
        assertEquals("74", text(main, R.id.main_text_out_humi));
        assertEquals(R.drawable.weather_cloudy, image(main, R.id.main_img_weather));

    }

    @Test
    public void aWeatherErrorAndBeingOfflineAreTold() {
        // Replaces the stored token with one that cannot be valid, so the weather request fails.
        app.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("APIT-token-in-SharedPreference", "wrong").apply();
        // opened for the Uno the survey's feedback left, outside scan mode
        com.renbevik.dhvac.unosense.beacon.NotificationActivity.setPendingName("123AB1234567");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        Host.locate(25.0, 121.5);
        // With the bad token, the location line shows NO_INTERNET_CONN and a weather-failure toast
        // appears.
        assertTrue(Host.runUntil(() -> app.getString(R.string.NO_INTERNET_CONN).equals(text(main, R.id.main_text_location))));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.CANNOT_GET_OD_WEATHER_INFO)));

        // With no active network, the next start is offline: the location line is set at once,
        // without any fix, and the offline toast is the latest one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity.setScanModeEnabled(true);
        MainActivity offline = Host.start(new Intent(app, MainActivity.class));
        assertEquals(app.getString(R.string.NO_INTERNET_CONN), text(offline, R.id.main_text_location));
        assertEquals(app.getString(R.string.INTERNET_CONNECTION_OFFLINE), ShadowToast.getTextOfLatestToast());
    }
}

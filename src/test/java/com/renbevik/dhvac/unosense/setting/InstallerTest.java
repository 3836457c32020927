/*
 * Exercises the installer's setup screens against a simulated Uno that records each command key it
 * receives, stores written values by key and can be told to fail, garble or disconnect. setUp
 * activates an installer account, starts the Uno advertising and sets the phone's coordinates; the
 * naming chain later writes these to the Uno. Most tests reach SetupUnoActivity through setup(),
 * which walks the same path as a user: launcher, Settings, scanned list, tapped Uno. From there
 * they check the save chain and its failure messages, the hidden soft-AP trigger, and the Wi-Fi
 * and Ethernet forms. Each check reads the Uno's stored values or the last dialog or toast.
 */
package com.renbevik.dhvac.unosense.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.AppProcess;
import com.renbevik.dhvac.unosense.MainActivity;
import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.SimulatedUno;
import com.renbevik.dhvac.unosense.tools.MappingDatabase;
import com.renbevik.dhvac.unosense.tools.ToolHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private SimulatedUno uno;

    @Before
    public void setUp() {
        adapter = AppProcess.onPhone();
        // The beacon UUID is empty for an installer account; the Uno's id and its Lobby alias are
        // registered.
        AppProcess.activated("u100", "c10", "tok-installer-1", "installer", "", "123AB1234567", "Lobby");
        uno = new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1");
        uno.advertise(adapter, -60);
        // These coordinates are what the save chain sends as latitude and longitude, as strings
        // 25.04 and 121.55.
        ToolHelper.setLongitude(121.55);
        ToolHelper.setLatitude(25.04);
    }

    /**
     * Advances the main looper's clock by millis and runs all posts falling due, so scans and
     * connection steps progress.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Assumes the view with this id is a TextView; throws ClassCastException or
     * NullPointerException otherwise.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the launcher, Settings on the main screen, the Uno picked from the list, its setup connected. */
    private SetupUnoActivity setup() {
        MainActivity main = AppProcess.scanFromLauncher();
        // Eight seconds of looper time let the launcher's scan find the advertising Uno.
        idle(8000);
        main.findViewById(R.id.main_btn_setting).performClick();
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        // The Settings button must open the list in setting mode; without the extra it would be a
        // plain list.
        assertTrue(listIntent.getBooleanExtra("isSetting", false));
        ListSacnnedUno list = Host.start(listIntent);
        idle(8000);
        // Row 0 is the only Uno advertising in these tests, the one from setUp.
        shadowOf(list.getListView()).performItemClick(0);
        SetupUnoActivity setup = Host.start(shadowOf(list).getNextStartedActivity());
        // The name field fills only after the setup screen has connected and read the Uno, so a
        // non-empty field shows it is ready.
        assertTrue(Host.runUntil(() -> !text(setup, R.id.setup_edit_name).isEmpty()));
        return setup;
    }

    @Test
    public void theListScansWhileShownAndOpensTheTappedUno() {
        // A second, stronger Uno, so the setUp Uno is not necessarily the first row and has to be
        // looked up by name.
        new SimulatedUno(adapter, "00:11:22:33:44:66", "9123AB1234567.1").advertise(adapter, -50);
        Intent listIntent = new Intent(app, ListSacnnedUno.class).putExtra("isSetting", true);
        ActivityController<ListSacnnedUno> controller = Robolectric.buildActivity(ListSacnnedUno.class, listIntent).setup();
        controller.pause();
        idle(2000);
        // While paused, the list has no scan callback registered, so it does not scan in the
        // background.
        assertTrue("no scan while away", shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        controller.resume();
        idle(8000);
        ListSacnnedUno list = controller.get();
        int row = 0;
        // Scans for the row whose item equals the setUp Uno's advertised name.
        while (!"123AB1234567.1".equals(list.getListAdapter().getItem(row))) {
            row++;
        }
        shadowOf(list.getListView()).performItemClick(row);
        // The tapped row passes the device address of that same Uno to the setup screen.
        assertEquals(uno.device.getAddress(), shadowOf(list).getNextStartedActivity().getStringExtra("key_uno_address"));

        // Started with no Uno address extra, the setup screen must still stay open instead of
        // finishing at once.
        SetupUnoActivity unnamed = Host.start(new Intent(app, SetupUnoActivity.class));
        assertFalse("opens without a name", unnamed.isFinishing());
    }

    @Test
    public void savingANewNameRunsTheChainUpdatesTheAliasAndFinishes() {
        SetupUnoActivity setup = setup();
        // The name field shows the Uno's id, which is the advertised name without its .1 suffix.
        assertEquals("123AB1234567", text(setup, R.id.setup_edit_name));
        setup.findViewById(R.id.version_name).performClick();
        // Tapping the version field shows the Uno's firmware version.
        assertEquals("1.2.3", text(setup, R.id.version_name));

        ((EditText) setup.findViewById(R.id.setup_edit_name)).setText("Meeting \"Room\"");
        setup.findViewById(R.id.setup_btn_save).performClick();
        // A name with double quotes is refused with the special-character dialog before anything
        // is written.
        assertEquals(app.getString(R.string.SPECIAL_CHAR), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((EditText) setup.findViewById(R.id.setup_edit_name)).setText("Meeting Room");
        setup.findViewById(R.id.setup_btn_save).performClick();
        // The setup screen finishes once the whole chain has succeeded.
        assertTrue(Host.runUntil(setup::isFinishing));
        assertEquals(app.getString(R.string.FINISH_SETTING), ShadowToast.getTextOfLatestToast());
        // The chain writes the name, user id, company id, latitude and longitude under keys 0x01
        // to 0x05. Key 0x07 must also have been sent.
        assertEquals("Meeting Room", uno.values.get(0x01));
        assertEquals("u100", uno.values.get(0x02));
        assertEquals("c10", uno.values.get(0x03));
        assertEquals("25.04", uno.values.get(0x04));
        assertEquals("121.55", uno.values.get(0x05));
        assertTrue(uno.received.contains(0x07));
        // The local mapping table must carry the new name as the Uno's alias too.
        Cursor row = new MappingDatabase(app).open().queryById("123AB1234567");
        assertTrue(row.moveToFirst());
        assertEquals("Meeting Room", row.getString(row.getColumnIndex("alias")));
    }

    @Test
    public void aFailingStepShowsItsMessageAndBackAsksToSave() {
        SetupUnoActivity setup = setup();
        // Making key 0x03 fail stops the chain at the company-id step, whose own message is then
        // shown.
        uno.failing.add(0x03);
        ((EditText) setup.findViewById(R.id.setup_edit_name)).setText("Meeting Room");
        setup.findViewById(R.id.setup_btn_save).performClick();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.UNABLE_SET_COMPANY_ID_2_UNO_SENSE).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));

        // Back is delivered straight to onKeyDown. Because the edited name was never saved, it
        // asks whether to save.
        setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.WOULD_U_SAVE_CHANGE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aDisconnectedUnoIsConnectedAgain() {
        SetupUnoActivity setup = setup();
        uno.disconnect();
        ((EditText) setup.findViewById(R.id.setup_edit_name)).setText("");
        assertTrue("read again after reconnecting", Host.runUntil(() -> !text(setup, R.id.setup_edit_name).isEmpty()));
    }

    @Test
    public void theHiddenSoftApStartReportsTheAnswer() {
        SetupUnoActivity setup = setup();
        // Six taps on the hidden text start the soft AP; the toast reports the Uno's answer.
        for (int i = 0; i < 6; i++) {
            setup.findViewById(R.id.setup_softap_text).performClick();
        }
        assertTrue(Host.runUntil(() -> "Start = true".equals(ShadowToast.getTextOfLatestToast())));
        for (int i = 0; i < 6; i++) {
            setup.findViewById(R.id.setup_stopAp_text).performClick();
        }
        assertTrue(Host.runUntil(() -> "Stop = true".equals(ShadowToast.getTextOfLatestToast())));
        // Stopping the soft AP sends key 0x0B, which is the last command the Uno received.
        assertEquals(Integer.valueOf(0x0B), uno.received.get(uno.received.size() - 1));
    }

    /**
     * Looks among the views laid out as children of the list, not the adapter's items, so rows
     * must have been laid out first. Throws AssertionError when no child shows that name.
     */
    private View rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.list_text_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void wifiListsTheAccessPointsAndSetsOne() {
        SetupUnoActivity setup = setup();
        ListView rows = setup.getListView();
        // Row 0 of the setup list is Wi-Fi, and its row shows no padlock.
        assertTrue("no padlock on Wi-Fi", View.VISIBLE != rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.list_image_lock).getVisibility());
        shadowOf(setup.getListView()).performItemClick(0);
        assertTrue(Host.runUntil(() -> setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_WIFI") != null));
        WifiScanFragment scan = (WifiScanFragment) setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_WIFI");
        ListView aps = scan.getView().findViewById(android.R.id.list);
        // Two items in the adapter and two laid-out children are both awaited, so rowOf can find
        // either access point.
        assertTrue(Host.runUntil(() -> aps.getAdapter().getCount() == 2 && aps.getChildCount() == 2));
        assertEquals("Office", ((TextView) scan.getView().findViewById(R.id.scan_text_current)).getText().toString());
        assertEquals(View.VISIBLE, rowOf(aps, "Lab").findViewById(R.id.list_image_lock).getVisibility());
        assertTrue(View.VISIBLE != rowOf(aps, "Guest").findViewById(R.id.list_image_lock).getVisibility());

        // Clicks through the ListView with the row's own view and position, as a tap would.
        aps.performItemClick(rowOf(aps, "Lab"), aps.indexOfChild(rowOf(aps, "Lab")), 0);
        assertTrue(Host.runUntil(() -> setup.getFragmentManager().findFragmentByTag("WIFI_SETTING") != null));
        View form = setup.getFragmentManager().findFragmentByTag("WIFI_SETTING").getView();
        // Lab is a secured network that needs an account; its form shows the account fields.
        assertEquals("an EAP network asks for the account", View.VISIBLE, form.findViewById(R.id.layout_account).getVisibility());
        EditText password = form.findViewById(R.id.wifi_edit_passwd);
        ((Switch) form.findViewById(R.id.wifi_pw_switch)).setChecked(false);
        // With the switch off, no transformation is set and the password is shown as typed. With
        // the switch on, it is masked.
        assertEquals(null, password.getTransformationMethod());
        ((Switch) form.findViewById(R.id.wifi_pw_switch)).setChecked(true);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        EditText account = form.findViewById(R.id.wifi_edit_account);
        account.setText("");
        // OK stays disabled while the account field is empty on an account-based network.
        assertFalse("an EAP network needs the account", form.findViewById(R.id.wifi_btn_OK).isEnabled());
        account.setText("installer");
        assertTrue(form.findViewById(R.id.wifi_btn_OK).isEnabled());
        password.setText("lab pass");
        form.findViewById(R.id.wifi_btn_OK).performClick();
        assertTrue(Host.runUntil(() -> app.getString(R.string.WIFI_SETTING_CHANGED).equals(ShadowToast.getTextOfLatestToast())));
        // Values are written under keys 0x12 for the SSID, 0x13 for the account, 0x14 for the
        // password and 0x16 for the auth mode. Keys 0x17 and 0x18 must also have been sent.
        assertEquals("Lab", uno.values.get(0x12));
        assertEquals("installer", uno.values.get(0x13));
        assertEquals("lab pass", uno.values.get(0x14));
        assertEquals("6", uno.values.get(0x16));
        assertTrue(uno.received.contains(0x17) && uno.received.contains(0x18));
        assertTrue("the Wi-Fi screens close", Host.runUntil(() -> !form.isShown()));
    }

    @Test
    public void anOpenNetworkIsSentAtOnceAndAFailingStepIsTold() {
        SetupUnoActivity setup = setup();
        // Key 0x17 fails after the SSID and auth mode have already been written.
        uno.failing.add(0x17);
        shadowOf(setup.getListView()).performItemClick(0);
        assertTrue(Host.runUntil(() -> setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_WIFI") != null));
        WifiScanFragment scan = (WifiScanFragment) setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_WIFI");
        ListView aps = scan.getView().findViewById(android.R.id.list);
        assertTrue(Host.runUntil(() -> aps.getChildCount() == 2));
        // Guest needs no password, so tapping it sends at once with no form.
        aps.performItemClick(rowOf(aps, "Guest"), aps.indexOfChild(rowOf(aps, "Guest")), 0);
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.UNABLE_APPLY_WIFI).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        assertEquals("Guest", uno.values.get(0x12));
        // The writes before the failing step still landed: Guest under 0x12 and auth mode 0 under
        // 0x16.
        assertEquals("0", uno.values.get(0x16));
    }

    @Test
    public void ethernetReadsItsSettingsTestsATabAndResets() {
        SetupUnoActivity setup = setup();
        // Row 1 of the setup list opens the Ethernet settings.
        shadowOf(setup.getListView()).performItemClick(1);
        assertTrue(Host.runUntil(() -> setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_ETHER") != null));
        View ethernet = setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_ETHER").getView();
        // Its fields appear only after the Uno's TCP/IP settings have been read.
        assertTrue(Host.runUntil(() -> ethernet.findViewById(R.id.edit_tcp_ip) != null));
        EditText ip = ethernet.findViewById(R.id.edit_tcp_ip);
        assertEquals("192.168.1.20", ip.getText().toString());
        assertTrue(((Switch) ethernet.findViewById(R.id.switch_tcp_dhcp)).isChecked());

        ip.setText("10.0.0.9");
        // Reset replaces the edited address with the value read from the Uno.
        ethernet.findViewById(R.id.btn_net_reset).performClick();
        assertTrue(Host.runUntil(() -> "192.168.1.20".equals(((EditText) ethernet.findViewById(R.id.edit_tcp_ip)).getText().toString())));

        Spinner tabs = ethernet.findViewById(R.id.spinner_net_type);
        tabs.setSelection(1, false); // as a tap on the tab does: Robolectric's one-argument form reports it twice
        // Lets the tab change, posted by the spinner, run before the DNS fields are looked up.
        idle(100);
        assertTrue(Host.runUntil(() -> ethernet.findViewById(R.id.edit_dns_major) != null));
        assertEquals("8.8.8.8", ((EditText) ethernet.findViewById(R.id.edit_dns_major)).getText().toString());
        // Key 0x5B fails, so testing from the DNS tab reports that DNS could not be set.
        uno.failing.add(0x5B);
        ethernet.findViewById(R.id.btn_net_test).performClick();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.UNABLE_SET_DNS).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));

        uno.failing.clear();
        tabs.setSelection(0, false);
        idle(100);
        assertTrue(Host.runUntil(() -> ethernet.findViewById(R.id.edit_tcp_ip) != null));
        ((Switch) ethernet.findViewById(R.id.switch_tcp_dhcp)).setChecked(false);
        ((EditText) ethernet.findViewById(R.id.edit_tcp_ip)).setText("10.0.0.5");
        ethernet.findViewById(R.id.btn_net_test).performClick();
        assertTrue(Host.runUntil(() -> app.getString(R.string.ETH_SETTING_CHANGED).equals(ShadowToast.getTextOfLatestToast())));
        // With DHCP switched off, key 0x51 holds 0 and key 0x52 the new address. Keys 0x5D and
        // 0x5E must also have been sent.
        assertEquals("0", uno.values.get(0x51));
        assertEquals("10.0.0.5", uno.values.get(0x52));
        assertTrue(uno.received.contains(0x5D) && uno.received.contains(0x5E));
    }

    @Test
    public void anEthernetReadThatFailedLeavesTestAndResetIdle() {
        SetupUnoActivity setup = setup();
        // The first Ethernet read, of key 0x51, fails, so the form never gets the Uno's settings.
        uno.failing.add(0x51);
        shadowOf(setup.getListView()).performItemClick(1);
        assertTrue(Host.runUntil(() -> setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_ETHER") != null));
        View ethernet = setup.getFragmentManager().findFragmentByTag("NETWORK_SETTING_ETHER").getView();
        // 61 seconds of looper time let any pending read or timeout run out first.
        idle(61000);
        int sent = uno.received.size();
        ethernet.findViewById(R.id.btn_net_test).performClick();
        ethernet.findViewById(R.id.btn_net_reset).performClick();
        idle(1000);
        // Neither button sent any command, since the received count is unchanged.
        assertEquals(sent, uno.received.size());
    }
}

/*
 * Drives BleClient and UnoBleCommander against a simulated Uno over Robolectric's Bluetooth
 * shadows. Every command answers with a handler Message: its what code identifies the command and
 * its obj carries the result, such as true or false, a string, a config object or raw bytes. setUp
 * collects these messages, and await runs the main looper until a wanted code turns up. connect()
 * binds the client and builds the commander from the bound service, so it must run before any
 * command.
 */
package com.velvotor.delta.unolib.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.SimulatedUno;
import com.velvotor.delta.unolib.data.WifiConfig;
import com.velvotor.delta.unolib.model.EthernetConfig;
import com.velvotor.delta.unolib.model.NetworkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copies of the messages the handler received, in order of arrival, minus the ones await has
     * already taken.
     */
    private final List<Message> messages = new ArrayList<>();
    private BluetoothAdapter adapter;
    private SimulatedUno uno;
    private BleClient client;
    private UnoBleCommander commander;

    @Before
    public void setUp() {
        adapter = Host.bluetoothOn();
        uno = new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1");
        client = new BleClient(adapter);
        client.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Code 2004 is never kept, so it can never satisfy an await.
                if (msg.what != 2004) {
                    // Copied with Message.obtain because the looper recycles the original once
                    // handleMessage returns.
                    messages.add(Message.obtain(msg));
                }
            }
        });
    }

    /** Runs the main looper until a message with this code arrives, and returns it. */
    private Message await(int what) {
        // Up to 200 rounds, each checking the collected messages and then idling the main looper
        // once. The first match is removed so the same code can be awaited again, as the Wi-Fi
        // listing does three times.
        for (int i = 0; i < 200; i++) {
            for (Message m : messages) {
                if (m.what == what) {
                    // Removing inside the for-each is fine only because the method returns at
                    // once, before the iterator advances.
                    messages.remove(m);
                    return m;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no message " + what + ", got " + messages);
    }

    private void connect() {
        client.bind(app, uno.device.getAddress());
        // The two awaits each return as soon as their code is present, so 2003 may already be
        // waiting by the time 2000 is taken.
        await(2000);
        await(2003);
        // getService is used only after binding, so the commander gets the connected service.
        commander = new UnoBleCommander(client.getService());
    }

    @Test
    public void scanFindsUnosAndKeepsTheNearest() {
        uno.advertise(adapter, -70);
        SimulatedUno near = new SimulatedUno(adapter, "00:11:22:33:44:66", "123AB7654321.2");
        near.advertise(adapter, -40);
        List<BluetoothDevice> found = new ArrayList<>();
        List<BluetoothDevice> nearest = new ArrayList<>();
        client.startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found.add(result.getDevice());
                // updateNearestDevice returns the nearest device seen so far. With the Unos at -70
                // and -40 dBm, the last value returned is the -40 one.
                nearest.add(client.updateNearestDevice(result.getDevice(), result.getRssi()));
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(2, found.size());
        assertSame(near.device, nearest.get(nearest.size() - 1));
    }

    @Test
    public void readsTheDisplayNameAndRunsTheSaveChain() {
        connect();
        commander.readInfo();
        // Before any name is written, the Uno reports "none".
        assertEquals("none", await(100002).obj);

        commander.setDisplayName("Meeting room with a long name");
        // Each step of the save chain answers under its own code, with true on success.
        assertEquals(true, await(100001).obj);
        commander.setUserId("");
        assertEquals(true, await(100003).obj);
        commander.setCompanyId("c1");
        assertEquals(true, await(100004).obj);
        commander.setLatitude("25.03");
        assertEquals(true, await(100005).obj);
        commander.setLongitude("121.56");
        assertEquals(true, await(100006).obj);
        commander.saveToServer();
        assertEquals(true, await(100007).obj);
        commander.reboot();
        assertEquals(true, await(110000).obj);
        assertEquals("Meeting room with a long name", uno.values.get(0x01));
        assertEquals("c1", uno.values.get(0x03));

        commander.readInfo();
        assertEquals("Meeting room with a long name", await(100002).obj);

        commander.setDisplayName("C:\\users\\u12");
        assertEquals(true, await(100001).obj);
        commander.readInfo();
        // The name containing backslashes round-trips unchanged.
        assertEquals("a backslash-u without hex stays as it is", "C:\\users\\u12", await(100002).obj);
    }

    @Test
    public void failingCommandsAnswerFalseOrDeviceError() {
        connect();
        uno.failing.add(0x02);
        commander.setUserId("u1");
        // A failing key makes the setter answer false rather than time out.
        assertEquals(false, await(100003).obj);

        uno.failing.add(0x51);
        commander.requestEthernetTcpIp();
        // A failing read answers with code 444 and the text "error::". Once the failure is
        // cleared, readInfo answers normally again.
        assertEquals("error::", await(444).obj);
        uno.failing.clear();
        commander.readInfo();
        assertEquals("none", await(100002).obj);

        uno.garbled.add(0x08);
        commander.requestWifiList(3);
        await(400);
        // A garbled entry produces code 400 and clears the listing flag, even though more entries
        // were asked for.
        assertFalse("a garbled entry ends the listing", UnoBleCommander.gettingApList);
    }

    @Test
    public void startsAndStopsTheSoftAp() {
        connect();
        commander.startSoftAp();
        // The first byte of the raw answer is 0 for both starting and stopping.
        assertEquals(0, ((byte[]) await(400000).obj)[0]);
        commander.stopSoftAp();
        assertEquals(0, ((byte[]) await(400001).obj)[0]);
        assertEquals(Integer.valueOf(0x0B), uno.received.get(uno.received.size() - 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsAndSetsWifi() {
        connect();
        commander.requestWifiStatus();
        WifiConfig current = (WifiConfig) await(2000011).obj;
        assertEquals("Office", current.getSsid());
        assertEquals("secret", current.getPassword());
        assertEquals(3, current.getAuthMode());

        commander.requestWifiCount();
        // The count arrives as the string "3", not a number.
        assertEquals("3", await(200002).obj);
        commander.requestWifiList(3);
        // One 200003 message arrives per entry. The third carries the whole list, and the listing
        // flag is cleared after it.
        await(200003);
        await(200003);
        List<String> all = (List<String>) await(200003).obj;
        assertEquals(3, all.size());
        assertTrue(all.contains("1,Guest,-70,0"));
        assertFalse(UnoBleCommander.gettingApList);

        commander.sendWifiInfo(new WifiConfig(1, "Guest", "none", "pass phrase!", 0, -70));
        assertEquals(true, await(200004).obj);
        assertEquals("Guest", uno.values.get(0x12));
        assertEquals("pass phrase!", uno.values.get(0x14));
        assertEquals("0", uno.values.get(0x16));
        commander.applyWifi();
        assertEquals(true, await(200005).obj);
        commander.testWifiConnection();
        assertEquals(true, await(200006).obj);
    }

    @Test
    public void readsAndSetsEthernet() {
        connect();
        commander.requestEthernetTcpIp();
        // The cast to NetworkConfig compiles only because NetworkConfig can be assigned to
        // EthernetConfig.
        EthernetConfig tcp = (NetworkConfig) await(301000).obj;
        assertTrue(tcp.isDhcpEnabled());
        assertEquals("192.168.1.20", tcp.getIp());
        assertEquals("255.255.255.0", tcp.getSubnetMask());
        commander.requestEthernetDns();
        EthernetConfig dns = (EthernetConfig) await(302000).obj;
        assertFalse(dns.isManualDns());
        assertEquals("8.8.4.4", dns.getAlterDns());

        // The four-argument config sets TCP/IP and answers under 311000. The three-argument one
        // sets DNS and answers under 312000.
        commander.setEthernetConfig(new EthernetConfig(false, "10.0.0.5", "255.0.0.0", "10.0.0.1"));
        assertEquals(true, await(311000).obj);
        assertEquals("0", uno.values.get(0x51));
        assertEquals("10.0.0.1", uno.values.get(0x54));
        commander.setEthernetConfig(new EthernetConfig(true, "1.1.1.1", "1.0.0.1"));
        assertEquals(true, await(312000).obj);
        assertEquals("1.1.1.1", uno.values.get(0x5B));
        // Proxy values are put straight into the Uno's store, with no commander method, and then
        // read back with a raw request.
        uno.values.put(0x55, "1");
        uno.values.put(0x56, "10.0.0.9");
        uno.values.put(0x57, "8080");
        // The current command must be set before the request, so the reply is parsed as proxy
        // settings and answered under 303000.
        BleClient.setCurrentCommand(303001);
        UnoBleCommander.requestValue(client.getService(), UnoBleCommander.buildCommand((byte) 0x55));
        EthernetConfig proxy = (EthernetConfig) await(303000).obj;
        assertTrue(proxy.isProxyEnabled());
        assertEquals("10.0.0.9", proxy.getProxyIp());
        assertEquals("8080", proxy.getProxyPort());
        commander.applyEthernet();
        assertEquals(true, await(305001).obj);
        commander.testEthernetConnection();
        assertEquals(true, await(305002).obj);

        uno.failing.add(0x53);
        // A failure on key 0x53 makes the whole TCP/IP set answer false.
        commander.setEthernetConfig(new EthernetConfig(true, "10.0.0.6", "255.0.0.0", "10.0.0.1"));
        assertEquals(false, await(311000).obj);
    }
}

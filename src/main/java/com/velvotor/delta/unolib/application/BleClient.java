/*
 * Finds a nearby device that advertises the UNO service, binds UnoBleService to connect to it, and
 * turns the service's broadcasts into Handler messages keyed by numeric codes. A receiver
 * registered in connect maps GATT events to messages. On DATA_CHANGED it routes each notification
 * by the static currentCommand to one of several parsers. Read replies may arrive as bursts of
 * CRC-checked packets, which are buffered in the shared packets list and joined from byte offset 5
 * once the last one arrives. Multi-field reads and writes are chains: each reply stores or sends
 * one field, advances currentCommand or configStep, and issues the next request through
 * UnoBleCommander. currentCommand must match the request in flight, because it alone decides how a
 * reply is parsed.
 */
package com.velvotor.delta.unolib.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.velvotor.delta.unolib.R;
import com.velvotor.delta.unolib.constant.UnoUuids;
import com.velvotor.delta.unolib.model.BaseBleClient;
import com.velvotor.delta.unolib.model.NetworkConfig;
import com.velvotor.delta.unolib.model.WifiConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * currentCommand and configStep are static, so every instance shares the same routing state. Two
 * live clients would parse each other's replies by the same command code.
 */
public class BleClient extends BaseBleClient {

    private static final String logTag = BleClient.class.getSimpleName();
    /**
     * Set with setHandler before connect. The receiver checks it for null once per broadcast, so
     * the parsers it calls post to it without checking again.
     */
    private Handler handler;
    private BluetoothAdapter adapter;
    /**
     * Assigned only by startScan, so stopScan on API 21 and above needs startScan to have run
     * first.
     */
    private BluetoothLeScanner scanner;
    private ServiceConnection serviceConnection;
    /**
     * Set when the bind completes and cleared by disconnect and onServiceDisconnected. The parsers
     * pass it to UnoBleCommander to send the next request, so it must be non-null while a chain is
     * running.
     */
    private UnoBleService service;
    /**
     * RSSI of the device held in nearestDevice. It starts at 1000 so that the first device seen in
     * a scan wins the magnitude comparison.
     */
    private int scanRssi = 1000;
    private BluetoothDevice nearestDevice = null;
    /**
     * Registered in connect and unregistered in disconnect. Each broadcast becomes one or more
     * Messages whose what field carries the event or command code.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a handler there is nowhere to post results, so the broadcast is dropped
            // after a toast and no parser runs.
            if (handler == null) {
                Toast.makeText(context, R.string.null_handler, Toast.LENGTH_LONG).show();
                return;
            }
            BluetoothGattCharacteristic cha;
            String action = intent.getAction();
            Message msg = new Message();
            int cmd;
            if ("ble.action.GATT_CONNECTED".equals(action)) {
                cmd = 2000;
                msg.what = cmd;
                handler.sendMessage(msg);
            } else {
                if ("ble.action.GATT_DISCONNECTED".equals(action)) {
                    cmd = 2001;
                    msg.what = cmd;
                    handler.sendMessage(msg);
                } else if ("ble.action.GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Looks up the service, then the characteristic within it. A null from either
                    // step ends in the 2005 branch below.
                    cha = UnoBleCommander.findCharacteristic(UnoBleCommander.findService(BleClient.this.getService()));

                    if (cha != null) {
                        // Enables notifications, waits 300 ms, then issues a read. No message is
                        // posted here. The read result comes back later as its own broadcast.
                        BleClient.this.getService().setCharacteristicNotification(cha, true);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BleClient.this.getService().readCharacteristic(cha);
                        return;
                    }

                    // Reached only when no characteristic was found. The handler gets 2005 and
                    // nothing is enabled.
                    cmd = 2005;
                    msg.what = cmd;
                    handler.sendMessage(msg);
                    Log.e(logTag, context.getString(R.string.null_char));
                } else if ("ble.action.DATA_AVAILABLE".equals(action)) {
                    // Passes the whole intent as obj and does no parsing. Only DATA_CHANGED feeds
                    // the command parsers.
                    cmd = 2003;
                    msg.what = cmd;
                    msg.obj = intent;
                    handler.sendMessage(msg);
                } else if ("ble.action.DATA_CHANGED".equals(action)) {
                    // The raw intent is always posted as 2004 first. The handler therefore sees
                    // every notification before any parsed result for it.
                    cmd = 2004;
                    msg.what = cmd;
                    msg.obj = intent;
                    handler.sendMessage(msg);

                    // route the packet by the command in progress
                    if (currentCommand == 200003) {
                        // A notification for the AP-list command is parsed only while
                        // UnoBleCommander.gettingApList is set. Otherwise a new Message carries
                        // 400, because msg was already enqueued with 2004.
                        if (UnoBleCommander.gettingApList) {
                            handleApListPacket(intent);
                        } else {
                            Log.e(logTag, "cmd: SCAN_GET_AIFI_AP, but id not getting ap list!");
                            msg = new Message();
                            msg.what = 400;
                            handler.sendMessage(msg);
                        }
                    } else if (currentCommand == 2000011) {
                        // 2000011 is the read chain that collects Wi-Fi fields, driven by
                        // configStep.
                        handleWifiConfigStep(intent);
                    } else if (currentCommand == 2000041 ||
                            currentCommand == 2000042 ||
                            currentCommand == 2000043 ||
                            currentCommand == 2000044) {
                        // These four codes are the steps of the Wi-Fi write chain. Each reply is
                        // judged only by its first payload byte.
                        handleWifiCommand(intent);

                    } else if (currentCommand == 301001 ||
                            currentCommand == 301002 ||
                            currentCommand == 301003 ||
                            currentCommand == 301004 ||
                            currentCommand == 302001 ||
                            currentCommand == 302002 ||
                            currentCommand == 302003 ||
                            currentCommand == 303001 ||
                            currentCommand == 303002 ||
                            currentCommand == 303003 ||
                            currentCommand == 303004 ||
                            currentCommand == 303005) {

                        // TCP/IP, DNS and proxy read chains. The code itself advances from step to
                        // step inside handleNetworkConfigPacket.
                        handleNetworkConfigPacket(intent);
                    } else if (currentCommand == 311001
                            || currentCommand == 311002
                            || currentCommand == 311003
                            || currentCommand == 311004
                            || currentCommand == 312001
                            || currentCommand == 312002
                            || currentCommand == 312003
                            || currentCommand == 313001
                            || currentCommand == 313002
                            || currentCommand == 313003
                            || currentCommand == 313004
                            || currentCommand == 313005) {
                        // Write chains for the values held in UnoBleCommander.ethernetConfig.
                        handleEthernetPacket(intent);
                    } else {
                        // Any other code is treated as a single request whose reply is parsed by
                        // handleDataPacket's switch.
                        handleDataPacket(intent);
                    }
                }
            }
        }
    };

    /**
     * Null-safe, so it returns false when the device has no adapter.
     */
    public static boolean isAdapterEnabled(BluetoothAdapter adapter) {
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * Requires API 18 or above and the BLE system feature. The version check runs first, so
     * getPackageManager is still called on older versions.
     */
    public static boolean isBleSupported(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * Keeps the device with the smallest absolute RSSI seen so far. For example, holding a device
     * at -75, a report of -60 replaces it because 60 < 75, while -80 does not. Returns the current
     * winner either way.
     */
    public BluetoothDevice updateNearestDevice(BluetoothDevice device, int rssi) {
        if (nearestDevice == null || Math.abs(rssi) < Math.abs(scanRssi)) {
            nearestDevice = device;
            scanRssi = rssi;
        }
        return nearestDevice;
    }

    /**
     * Does not clear nearestDevice. After a reset, the next reported device replaces the old
     * winner whatever its RSSI, as long as its magnitude is below 1000.
     */
    public void resetScanRssi() {
        this.scanRssi = 1000;
    }

    /**
     * Runs only below API 21 and filters on UnoUuids.UNO_ADV_SERVICE. The adapter must come from
     * the one-argument constructor, because the no-argument one leaves it null.
     */
    public void startLegacyScan(BluetoothAdapter.LeScanCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UUID[] services = {UnoUuids.UNO_ADV_SERVICE};
            resetScanRssi();
            adapter.startLeScan(services, callback);
        }
    }

    /**
     * API 21 and above only. It builds one ScanFilter on the advertised service UUID and uses
     * balanced scan mode. Each call replaces the stored scanner.
     */
    public void startScan(ScanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resetScanRssi();
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(UnoUuids.UNO_ADV_SERVICE)).build();
            filters.add(filter);

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(filters, settingsBuilder.build(), callback);
        }
    }

    /**
     * Must be given the same callback passed to startLegacyScan.
     */
    public void stopLegacyScan(BluetoothAdapter.LeScanCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adapter.stopLeScan(callback);
        }
    }

    /**
     * Uses the scanner stored by startScan and must be given the same callback.
     */
    public void stopScan(ScanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner.stopScan(callback);
        }
    }

    /**
     * The service connection is created before binding so that, once bound, it connects to this
     * address. The receiver is registered at the same time, so GATT broadcasts from that
     * connection reach it.
     */
    public void connect(Context context, String address) {
        serviceConnection = createServiceConnection(address);
        context.bindService(new Intent(context, UnoBleService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        context.registerReceiver(receiver, createIntentFilter());
    }

    /**
     * Must follow connect. Unregistering a receiver that was never registered throws
     * IllegalArgumentException. Afterward both fields are null, so a new connect is needed before
     * any further command.
     */
    public void disconnect(Context context) {
        context.unbindService(serviceConnection);
        context.unregisterReceiver(receiver);
        serviceConnection = null;
        service = null;
    }

    /**
     * Use this constructor for scanning. The adapter backs startLegacyScan, startScan and
     * stopLegacyScan.
     */
    public BleClient(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Leaves adapter null, which is enough for connect and disconnect but not for the scan
     * methods.
     */
    public BleClient() {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public UnoBleService getService() {
        return service;
    }

    /**
     * address is captured so the connect happens only after the bound service hands back its
     * instance.
     */
    private ServiceConnection createServiceConnection(final String address) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                BleClient.this.service = ((UnoBleService.LocalBinder) service).getService();
                // If initialize fails, the service field stays set but no device connect is
                // attempted, so no GATT broadcast will follow.
                if (!BleClient.this.service.initialize()) {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                    return;
                }
                // 自动连接到设备
                Log.e(logTag, "Start to connect");
                BleClient.this.service.connect(address);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(logTag, "Service disconnect");
                // The parameter is named name, so this assignment clears the outer service field.
                service = null;
            }
        };
    }

    /**
     * Must list the same five action strings that onReceive compares against. An action added in
     * one place but not the other is never delivered or never handled.
     */
    public static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ble.action.GATT_CONNECTED");
        intentFilter.addAction("ble.action.GATT_DISCONNECTED");
        intentFilter.addAction("ble.action.GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ble.action.DATA_AVAILABLE");
        intentFilter.addAction("ble.action.DATA_CHANGED");
        return intentFilter;
    }

    /**
     * Code of the command whose reply is expected. Parsers both read it to route and write it to
     * advance a chain.
     */
    static int currentCommand;

    /**
     * Packets of the current burst, in arrival order. It is shared by every parser and emptied
     * once a reply is complete or rejected.
     */
    private List<byte[]> packets = new ArrayList<byte[]>();
    private String receivedText = "";

    /**
     * Reassembles a possibly multi-packet reply and posts a result shaped by currentCommand. A
     * packet with a non-zero burst value is only buffered. The packet with burst 0 closes the
     * reply and supplies dataLength for its own payload.
     */
    private void handleDataPacket(Intent intent) {
        byte[] packet = intent.getByteArrayExtra("ble.EXTRA_BYTES");
        int peek = intent.getIntExtra("ble.EXTRA_DATA_BURST", 0);
        int dataLength = intent.getIntExtra("ble.EXTRA_DATA_LENGTH", 0);

        Message msg = new Message();
        if (UnoBleCommander.checkCrc(packet, 19)) {
            packets.add(packet);

            // Negative header values discard the whole burst. A positive burst value means more
            // packets follow, so this one just waits in the list.
            if (dataLength < 0 || peek < 0) {
                rejectLength();
                return;
            } else if (peek > 0) {
                return;
            }
            // The payload starts at offset 5, so the final packet can hold at most packet.length -
            // 5 bytes. A 20-byte packet allows a dataLength up to 15.
            if (dataLength > packet.length - 5) {
                rejectLength();
                return;
            }

            // Every earlier packet contributes a full PAYLOAD_SIZE, and only the last is cut to
            // dataLength. With three packets and dataLength 7, the size is 2 * PAYLOAD_SIZE + 7.
            byte[] dataResult = new byte[UnoBleCommander.PAYLOAD_SIZE * (packets.size() - 1) + dataLength];
            int length = 0;
            for (int i = 0; i < packets.size() - 1; i++) {
                System.arraycopy(packets.get(i), 5, dataResult, length, UnoBleCommander.PAYLOAD_SIZE);
                length += UnoBleCommander.PAYLOAD_SIZE;
            }

            System.arraycopy(packets.get(packets.size() - 1), 5, dataResult, length, dataLength);

            receivedText = new String(dataResult);
            try {
                byte[] b_text = receivedText.getBytes("UTF-8");
                receivedText = new String(b_text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            receivedText = unescapeUnicode(receivedText);

            // Unless a case below changes it, the result is posted under the command code itself.
            msg.what = currentCommand;
            switch (currentCommand) {
                case 100002:
                case 200001:
                case 200002:
                case 20000422:
                case 20000433:
                case 20000444:
                    // A reply of exactly one byte equal to 0x01 is posted as 444 with the text
                    // error::. Any other reply is posted as the unescaped text.
                    if (dataLength == 1 && packet[5] == 0x01) {
                        msg.obj = "error::";
                        msg.what = 444;
                    } else
                        msg.obj = receivedText;
                    break;
                case 110000:
                case 100001:
                case 100003:
                case 100004:
                case 100005:
                case 100006:
                case 100007:
                case 200004:
                case 200005:
                case 200006:
                case 305001:
                case 305002:
                    // These commands yield a Boolean. It is true when the first payload byte is
                    // 0x00 or the ASCII digit '0'. A reply starting with 0x01 gives false.
                    msg.obj = packet[5] == 0x00 || packet[5] == '0';
                    break;
                default:
                    // Unlisted commands receive the raw joined bytes, not the text.
                    msg.obj = dataResult;
                    break;
            }
            handler.sendMessage(msg);
            // Cleared only after posting, so the next notification starts a new reply.
            packets.clear();
            receivedText = "";
        } else {
            // The failing packet is not buffered. The handler gets 400.
            Log.e(logTag, "Received packet with CRC error!");
            msg.what = 400;
            handler.sendMessage(msg);
        }
    }

    /**
     * Drops the whole buffered burst so a bad header cannot leak into the next reply, then posts
     * 400.
     */
    private void rejectLength() {
        Log.e(logTag, "Received data with wrong length!");
        packets.clear();
        Message msg = new Message();
        msg.what = 400;
        handler.sendMessage(msg);
    }

    public static String unescapeUnicode(String oldStr) {
        if (oldStr != null) {
            // A single space is returned as-is without scanning.
            if (" ".equals(oldStr)) {
                return oldStr;
            }
            StringBuffer sb = new StringBuffer();
            // Length of a full escape: backslash, u and four hex digits.
            int length = 6;
            for (int i = 0; i < oldStr.length(); i++) {
                try {
                    // A backslash at the end, one with fewer than four characters after the u, or
                    // one whose four characters are not hex, throws. The catch then copies the
                    // backslash literally, and the following characters are copied as plain text.
                    if (oldStr.charAt(i) == '\\' && oldStr.charAt(i + 1) == 'u') {
                        String str = oldStr.substring(i + 2, i + length);
                        char ch = (char) Integer.parseInt(str, 16);
                        sb.append(ch);
                        i += length - 1;
                    } else {
                        sb.append(oldStr.charAt(i));
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    e.printStackTrace();
                    sb.append(oldStr.charAt(i));
                }
            }
            oldStr = sb.toString();
        }
        return oldStr;
    }

    /**
     * Each complete reply is one AP entry. After posting the list so far, it asks for the next
     * entry until apRemaining drops below zero. A burst is buffered exactly as in
     * handleDataPacket.
     */
    private void handleApListPacket(Intent intent) {
        byte[] packet = intent.getByteArrayExtra("ble.EXTRA_BYTES");
        int peek = intent.getIntExtra("ble.EXTRA_DATA_BURST", 0);
        int dataLength = intent.getIntExtra("ble.EXTRA_DATA_LENGTH", 0);

        String data = intent.getStringExtra("ble.EXTRA_DATA");
        if (UnoBleCommander.checkCrc(packet, 19)) {
            packets.add(packet);

            if (dataLength < 0 || peek < 0) {
                rejectLength();
                return;
            } else if (peek > 0) {
                return;
            }
            if (dataLength > packet.length - 5) {
                rejectLength();
                return;
            }

            Message msg = new Message();
            // A single 0x01 byte posts 444 and drops the buffer. The listing flags are left as
            // they are.
            if (dataLength == 1 && packet[5] == 0x01) {
                msg.what = 444;
                msg.obj = "error::";
                handler.sendMessage(msg);
                packets.clear();
                return;
            }

            byte[] dataResult = new byte[UnoBleCommander.PAYLOAD_SIZE * (packets.size() - 1) + dataLength];
            int length = 0;
            for (int i = 0; i < packets.size() - 1; i++) {
                System.arraycopy(packets.get(i), 5, dataResult, length, UnoBleCommander.PAYLOAD_SIZE);
                length += UnoBleCommander.PAYLOAD_SIZE;
            }
            System.arraycopy(packets.get(packets.size() - 1), 5, dataResult, length, dataLength);

            receivedText = new String(dataResult);

            // Every entry is added as text. Duplicates are kept.
            UnoBleCommander.apList.add(receivedText);

            UnoBleCommander.apRemaining--;

            msg.what = 200003;
            // Posts a copy, so the handler's list is not changed when later entries are added or
            // the list is cleared.
            msg.obj = new ArrayList<>(UnoBleCommander.apList);
            handler.sendMessage(msg);
            packets.clear();
            receivedText = "";

            // Ends after the reply that takes apRemaining below zero. Starting from 2, entries
            // arrive at 2, 1 and 0, and the third one ends the listing, so three entries are
            // requested in all.
            if (UnoBleCommander.apRemaining < 0) {
                UnoBleCommander.apList.clear();
                UnoBleCommander.gettingApList = false;
            } else {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // After a 300 ms pause, command 8 is sent with the remaining count as its text
                // value to request the next entry.
                int[] cmd = UnoBleCommander.buildCommand((byte) 8);
                UnoBleCommander.sendValue(service, cmd, String.valueOf(UnoBleCommander.apRemaining));
            }

        } else {
            Log.e(logTag, "Received packet with CRC error!");
            // The entry is lost, so the listing ends here and 400 reports it.
            packets.clear();
            UnoBleCommander.apList.clear();
            UnoBleCommander.gettingApList = false;
            Message msg = new Message();
            msg.what = 400;
            handler.sendMessage(msg);
        }
    }

    /**
     * Index of the next field in the Wi-Fi read chain: 0 SSID, 1 account, 2 password, 3 type. It
     * returns to 0 only after the type is stored.
     */
    public static int configStep;

    public static int getCurrentCommand() {
        return currentCommand;
    }

    public static void setCurrentCommand(int currentCommand) {
        BleClient.currentCommand = currentCommand;
    }

    /**
     * Holds the fields of the Wi-Fi read chain between replies until step 3 builds the WifiConfig.
     */
    private Map<String, String> wifiParams = new HashMap<>();

    /**
     * Each complete reply is stored under the key for configStep, and then the next field is
     * requested. Every reply reaches this method because currentCommand stays 2000011 throughout
     * the chain.
     */
    private void handleWifiConfigStep(Intent intent) {
        byte[] packet = intent.getByteArrayExtra("ble.EXTRA_BYTES");
        int peek = intent.getIntExtra("ble.EXTRA_DATA_BURST", 0);
        int dataLength = intent.getIntExtra("ble.EXTRA_DATA_LENGTH", 0);

        String data = intent.getStringExtra("ble.EXTRA_DATA");
        Message msg = new Message();
        if (UnoBleCommander.checkCrc(packet, 19)) {
            packets.add(packet);

            if (dataLength < 0 || peek < 0) {
                rejectLength();
                return;
            } else if (peek > 0) {
                return;
            }
            if (dataLength > packet.length - 5) {
                rejectLength();
                return;
            }

            if (dataLength == 1 && packet[5] == 0x01) {
                msg.obj = "error::";
                msg.what = 444;
                handler.sendMessage(msg);
                packets.clear();
                return;
            }

            byte[] dataResult = new byte[UnoBleCommander.PAYLOAD_SIZE * (packets.size() - 1) + dataLength];
            int length = 0;
            for (int i = 0; i < packets.size() - 1; i++) {
                System.arraycopy(packets.get(i), 5, dataResult, length, UnoBleCommander.PAYLOAD_SIZE);
                length += UnoBleCommander.PAYLOAD_SIZE;
            }
            System.arraycopy(packets.get(packets.size() - 1), 5, dataResult, length, dataLength);

            receivedText = new String(dataResult);

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // configStep advances before the next request goes out, so the reply to that request
            // is stored under the next key.
            switch (configStep) {
                case 0:
                    // Only the SSID is passed through unescapeUnicode. Account and password are
                    // stored as received.
                    wifiParams.put("ssid", unescapeUnicode(receivedText));
                    configStep++;
                    // If the request cannot be sent, 2000011 is posted with a null obj. configStep
                    // has already advanced.
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x13))) {
                        msg.what = 2000011;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 1:
                    wifiParams.put("account", receivedText);
                    configStep++;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x14))) {
                        msg.what = 2000011;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 2:
                    wifiParams.put("password", receivedText);
                    configStep++;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x16))) {
                        msg.what = 2000011;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 3:
                    // The type must be numeric text. Integer.valueOf throws NumberFormatException
                    // on anything else, and nothing here catches it.
                    wifiParams.put("type", receivedText.trim());
                    configStep = 0;
                    msg.what = 2000011;
                    // Built with -1 and 0 in the first and last positions, and the three text
                    // fields as collected.
                    msg.obj = new WifiConfig(
                            -1,
                            wifiParams.get("ssid"),
                            wifiParams.get("account"),
                            wifiParams.get("password"),
                            Integer.valueOf(wifiParams.get("type").trim()),
                            0
                    );
                    handler.sendMessage(msg);
                    break;
                default:
                    break;

            }
            packets.clear();
            receivedText = "";
        } else {
            Log.e(logTag, "Received packet with CRC error!");
            msg.what = 400;
            handler.sendMessage(msg);
        }

    }

    /**
     * Holds the values of the running network read chain. It is created at the first step of each
     * chain, so later steps depend on that step having run.
     */
    private Map<String, Object> pendingValues;

    /**
     * Reads TCP/IP, DNS or proxy settings one field per reply. currentCommand selects the step, is
     * moved to the next step code, and then the next field is requested. The final step builds a
     * NetworkConfig and sets currentCommand to the chain's x000 code.
     */
    private void handleNetworkConfigPacket(Intent intent) {
        byte[] packet = intent.getByteArrayExtra("ble.EXTRA_BYTES");
        int peek = intent.getIntExtra("ble.EXTRA_DATA_BURST", 0);
        int dataLength = intent.getIntExtra("ble.EXTRA_DATA_LENGTH", 0);

        String data = intent.getStringExtra("ble.EXTRA_DATA");
        Message msg = new Message();
        if (UnoBleCommander.checkCrc(packet, 19)) {
            packets.add(packet);

            if (dataLength < 0 || peek < 0) {
                rejectLength();
                return;
            } else if (peek > 0) {
                return;
            }
            if (dataLength > packet.length - 5) {
                rejectLength();
                return;
            }

            if (dataLength == 1 && packet[5] == 0x01) {
                msg.obj = "error::";
                msg.what = 444;
                handler.sendMessage(msg);
                packets.clear();
                return;
            }

            byte[] dataResult = new byte[UnoBleCommander.PAYLOAD_SIZE * (packets.size() - 1) + dataLength];
            int length = 0;
            for (int i = 0; i < packets.size() - 1; i++) {
                System.arraycopy(packets.get(i), 5, dataResult, length, UnoBleCommander.PAYLOAD_SIZE);
                length += UnoBleCommander.PAYLOAD_SIZE;
            }
            System.arraycopy(packets.get(packets.size() - 1), 5, dataResult, length, dataLength);

            receivedText = new String(dataResult);

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Each case sets currentCommand to the next code before requesting. The reply
            // therefore comes back here under that code and is stored under the following key.
            switch (currentCommand) {
                case 301001:
                    pendingValues = new HashMap<>();
                    pendingValues.put("tcpip_isDHCP", parseFlag(receivedText.trim()));
                    currentCommand = 301002;
                    // A failed send posts the chain's final code with a null obj. currentCommand
                    // already holds the next step code.
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x52))) {
                        msg.what = 301000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 301002:
                    pendingValues.put("tcpip_ip", receivedText.trim());
                    currentCommand = 301003;

                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x53))) {
                        msg.what = 301000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 301003:
                    pendingValues.put("tcpip_submask", receivedText.trim());
                    currentCommand = 301004;

                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x54))) {
                        msg.what = 301000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 301004:
                    pendingValues.put("tcpip_gate", receivedText.trim());
                    // 301000 is outside the routing lists, so later notifications go to
                    // handleDataPacket instead of this chain.
                    currentCommand = 301000;
                    msg.what = 301000;
                    // The four-argument constructor: DHCP flag, IP, subnet mask and gateway.
                    msg.obj = new NetworkConfig(
                            (Boolean) pendingValues.get("tcpip_isDHCP"),
                            pendingValues.get("tcpip_ip").toString(),
                            pendingValues.get("tcpip_submask").toString(),
                            pendingValues.get("tcpip_gate").toString());
                    handler.sendMessage(msg);
                    pendingValues.clear();
                    break;

                case 302001:
                    pendingValues = new HashMap<>();
                    pendingValues.put("dns_enable", parseFlag(receivedText.trim()));
                    currentCommand = 302002;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x5B))) {
                        msg.what = 302000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 302002:
                    pendingValues.put("dns_major", receivedText.trim());
                    currentCommand = 302003;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x5C))) {
                        msg.what = 302000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 302003:
                    pendingValues.put("dns_alter", receivedText.trim());
                    currentCommand = 302000;
                    msg.what = 302000;
                    // The three-argument constructor: DNS flag, primary and alternate server.
                    msg.obj = new NetworkConfig(
                            (Boolean) pendingValues.get("dns_enable"),
                            pendingValues.get("dns_major").toString(),
                            pendingValues.get("dns_alter").toString()
                    );
                    handler.sendMessage(msg);
                    pendingValues.clear();
                    break;

                case 303001:
                    pendingValues = new HashMap<>();
                    pendingValues.put("proxy_using", parseFlag(receivedText.trim()));
                    currentCommand = 303002;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x56))) {
                        msg.what = 303000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 303002:
                    pendingValues.put("proxy_ip", receivedText.trim());
                    currentCommand = 303003;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x57))) {
                        msg.what = 303000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 303003:
                    pendingValues.put("proxy_port", receivedText.trim());
                    currentCommand = 303004;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x58))) {
                        msg.what = 303000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 303004:
                    pendingValues.put("proxy_account", receivedText.trim());
                    currentCommand = 303005;
                    if (!UnoBleCommander.requestValue(service, UnoBleCommander.buildCommand((byte) 0x59))) {
                        msg.what = 303000;
                        msg.obj = null;
                        handler.sendMessage(msg);
                    }
                    break;
                case 303005:
                    pendingValues.put("proxy_pw", receivedText.trim());
                    currentCommand = 303000;
                    msg.what = 303000;
                    // The port is parsed with Integer.valueOf, so a non-numeric port reply throws
                    // NumberFormatException.
                    msg.obj = new NetworkConfig(
                            (Boolean) pendingValues.get("proxy_using"),
                            pendingValues.get("proxy_ip").toString(),
                            Integer.valueOf(pendingValues.get("proxy_port").toString()),
                            pendingValues.get("proxy_account").toString(),
                            pendingValues.get("proxy_pw").toString()
                    );
                    handler.sendMessage(msg);
                    pendingValues.clear();
                    break;
            }

            packets.clear();
            receivedText = "";

        } else {
            Log.e(logTag, "Received packet with CRC error!");
            msg.what = 400;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true for the text "1" or "31". Any other value gives false, including non-numeric
     * text, which only prints a stack trace. For example, "0" and "abc" both give false.
     */
    private boolean parseFlag(String tmp) {
        boolean enabled = false;
        try {
            int enableStatus = Integer.valueOf(tmp);
            enabled = enableStatus == 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (tmp.equals("31") || enabled)
            enabled = true;

        return enabled;
    }


    /**
     * Drives the ethernet write chains. Each acknowledged reply sends the next field of
     * UnoBleCommander.ethernetConfig and advances currentCommand. The reply at the last step
     * clears the config and posts true. Only the first payload byte is examined, with no burst
     * handling.
     */
    private void handleEthernetPacket(Intent intent) {
        byte[] packet = intent.getByteArrayExtra("ble.EXTRA_BYTES");
        Message msg = new Message();
        if (UnoBleCommander.checkCrc(packet, 19)) {
            // Without a config there is nothing to send, so this posts 400.
            if (UnoBleCommander.ethernetConfig != null) {
                // An acknowledgement is a first payload byte of 0x00 or ASCII '0'. Anything else
                // falls to the type-based failure below.
                if (packet[5] == 0x00 || packet[5] == '0') {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    switch (getCurrentCommand()) {
                        case 311001:
                            int[] cmd = UnoBleCommander.buildCommand((byte) 0x52);
                            // The IP goes out with command 0x52. A failed send posts false and
                            // leaves currentCommand unchanged, so the chain stops at this step.
                            if (UnoBleCommander.sendValue(this.service, cmd, UnoBleCommander.ethernetConfig.getIp())) {
                                setCurrentCommand(311002);
                            } else {
                                msg.what = 311000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 311002:
                            cmd = UnoBleCommander.buildCommand((byte) 0x53);
                            if (UnoBleCommander.sendValue(this.service, cmd, UnoBleCommander.ethernetConfig.getSubmask())) {
                                setCurrentCommand(311003);
                            } else {
                                msg.what = 311000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 311003:
                            cmd = UnoBleCommander.buildCommand((byte) 0x54);
                            if (UnoBleCommander.sendValue(this.service, cmd, String.valueOf(UnoBleCommander.ethernetConfig.getGateway()))) {
                                setCurrentCommand(311004);
                            } else {
                                msg.what = 311000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 311004:
                            // Reached on the reply to the last write. The config is cleared, and
                            // 311000 takes later replies out of this chain.
                            UnoBleCommander.ethernetConfig = null;
                            currentCommand = 311000;
                            msg.what = 311000;
                            msg.obj = true;
                            handler.sendMessage(msg);
                            return;

                        case 312001:
                            cmd = UnoBleCommander.buildCommand((byte) 0x5B);
                            if (UnoBleCommander.sendValue(this.service, cmd, UnoBleCommander.ethernetConfig.getDnsMajor())) {
                                setCurrentCommand(312002);
                            } else {
                                msg.what = 312000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 312002:
                            cmd = UnoBleCommander.buildCommand((byte) 0x5C);
                            if (UnoBleCommander.sendValue(this.service, cmd, UnoBleCommander.ethernetConfig.getDnsAlter())) {
                                setCurrentCommand(312003);
                            } else {
                                msg.what = 312000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 312003:
                            UnoBleCommander.ethernetConfig = null;
                            currentCommand = 312000;
                            msg.what = 312000;
                            msg.obj = true;
                            handler.sendMessage(msg);
                            return;

                        case 313001:
                            cmd = UnoBleCommander.buildCommand((byte) 0x56);
                            if (UnoBleCommander.sendValue(this.service, cmd, UnoBleCommander.ethernetConfig.getProxyIp())) {
                                setCurrentCommand(313002);
                            } else {
                                msg.what = 313000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 313002:
                            cmd = UnoBleCommander.buildCommand((byte) 0x57);
                            if (UnoBleCommander.sendValue(this.service, cmd, String.valueOf(UnoBleCommander.ethernetConfig.getProxyPort()))) {
                                setCurrentCommand(313003);
                            } else {
                                msg.what = 313000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 313003:
                            cmd = UnoBleCommander.buildCommand((byte) 0x58);
                            if (UnoBleCommander.sendValue(this.service, cmd, String.valueOf(UnoBleCommander.ethernetConfig.getProxyAccount()))) {
                                setCurrentCommand(313004);
                            } else {
                                msg.what = 313000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 313004:
                            cmd = UnoBleCommander.buildCommand((byte) 0x59);
                            if (UnoBleCommander.sendValue(this.service, cmd, String.valueOf(UnoBleCommander.ethernetConfig.getProxyPassword()))) {
                                setCurrentCommand(313005);
                            } else {
                                msg.what = 313000;
                                msg.obj = false;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 313005:
                            UnoBleCommander.ethernetConfig = null;
                            currentCommand = 313000;
                            msg.what = 313000;
                            msg.obj = true;
                            handler.sendMessage(msg);
                            return;


                    }
                    // A code not listed above returns without posting anything.
                    return;
                }
                // The failure code comes from the config type: 0 gives 311000, 1 gives 312000 and
                // 2 gives 313000, each posted with false.
                switch (UnoBleCommander.ethernetConfig.getType()) {
                    case 0:
                        msg.what = 311000;
                        break;
                    case 1:
                        msg.what = 312000;
                        break;
                    case 2:
                        msg.what = 313000;
                        break;
                }
                msg.obj = false;
                handler.sendMessage(msg);
                return;
            }
            Log.e(logTag, "Ethernet object is null!");
            msg.what = 400;
            handler.sendMessage(msg);
            return;
        }
        Log.e(logTag, "Received packet with CRC error!");
        msg.what = 400;
        handler.sendMessage(msg);
    }

    /**
     * Wi-Fi counterpart of handleEthernetPacket. An acknowledged reply sends account, password and
     * type in turn from UnoBleCommander.wifiConfig. The reply at 2000044 ends the chain with
     * 200004 true.
     */
    private void handleWifiCommand(Intent intent) {
        byte[] packet = intent.getByteArrayExtra("ble.EXTRA_BYTES");
        Message msg = new Message();
        if (UnoBleCommander.checkCrc(packet, 19)) {
            if (UnoBleCommander.wifiConfig != null) {
                if (packet[5] == 0x00 || packet[5] == '0') {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    switch (getCurrentCommand()) {
                        case 2000041:
                            int[] cmd = UnoBleCommander.buildCommand((byte) 0x13);
                            // On a successful send it returns without posting, so the handler
                            // hears nothing until the chain ends or fails.
                            if (UnoBleCommander.sendValue(this.service, cmd, UnoBleCommander.wifiConfig.getAccount())) {
                                setCurrentCommand(2000042);
                                return;
                            } else {
                                msg.what = 200004;
                                msg.obj = false;
                            }
                            break;
                        case 2000042:
                            cmd = UnoBleCommander.buildCommand((byte) 0x14);
                            if (UnoBleCommander.sendValue(this.service, cmd, UnoBleCommander.wifiConfig.getPassword())) {
                                setCurrentCommand(2000043);
                                return;
                            } else {
                                msg.what = 200004;
                                msg.obj = false;
                            }
                            break;
                        case 2000043:
                            cmd = UnoBleCommander.buildCommand((byte) 0x16);
                            if (UnoBleCommander.sendValue(this.service, cmd, String.valueOf(UnoBleCommander.wifiConfig.getType()))) {
                                setCurrentCommand(2000044);
                                return;
                            } else {
                                msg.what = 200004;
                                msg.obj = false;
                            }
                            break;
                        case 2000044:
                            // Moving currentCommand to 200004 routes later replies to
                            // handleDataPacket, where 200004 is read as a Boolean.
                            setCurrentCommand(200004);
                            UnoBleCommander.wifiConfig = null;
                            msg.what = 200004;
                            msg.obj = true;
                            break;
                        // A code outside the chain returns silently with nothing posted.
                        default:
                            return;
                    }
                    handler.sendMessage(msg);
                    return;
                }
                // A reply that is not an acknowledgement posts 200004 with false and leaves
                // wifiConfig and currentCommand as they are.
                msg.what = 200004;
                msg.obj = false;
                handler.sendMessage(msg);
                return;
            }
            Log.e(logTag, "WifiObj is null!");
            msg.what = 400;
            handler.sendMessage(msg);
            return;
        }
        Log.e(logTag, "Received packet with CRC error!");
        msg.what = 400;
        handler.sendMessage(msg);
    }
}

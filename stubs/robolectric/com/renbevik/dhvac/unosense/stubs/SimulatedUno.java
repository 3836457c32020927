/*
 * Simulates an Uno for Robolectric: the constructor seeds settings and three access points and
 * intercepts GATT connections, and advertise hands a record of flags, the 128-bit service UUID and
 * the name to Advertiser. On connection it publishes one readable, writable, notifying
 * characteristic, puts Tap in front of the app's callback and posts the connection event. Tap
 * forwards each callback, tracks whether notifications are enabled, and passes every written frame
 * to receive. receive drops frames failing the check byte, gathers payloads until byte 3 is zero,
 * then answers 0x01 for failing opcodes, held values for reads, an access point for 0x08, or
 * stores the text (except for actions) and acknowledges 0x00. Reply frames, with the last byte
 * flipped when garbled, reach the app on the main looper only while notifying.
 */
package com.renbevik.dhvac.unosense.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.velvotor.delta.unolib.application.UnoBleCommander;
import com.velvotor.delta.unolib.constant.UnoUuids;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for an Uno device, which can't be had here. It advertises "<id>.<n>" with the Uno's
 * service to the LE scans running on Robolectric's scanner shadow, and answers over Robolectric's GATT shadows in
 * the frames of UnoBleCommander: reads give what it holds, writes are kept, actions are
 * acknowledged, a command told to fail answers the device error 0x01, and the replies to a garbled
 * command arrive with a wrong check byte.
 */
public class SimulatedUno implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final Set<Integer> ACTIONS = new HashSet<>(Arrays.asList(
            0x06, 0x07, 0x0A, 0x0B, 0x17, 0x18, 0x5D, 0x5E));

    public final BluetoothDevice device;
    public final Map<Integer, String> values = new HashMap<>();
    public final List<String> accessPoints = new ArrayList<>();
    public final Set<Integer> failing = new HashSet<>();
    public final Set<Integer> garbled = new HashSet<>();
    public final List<Integer> received = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private boolean notifying;

    public SimulatedUno(BluetoothAdapter adapter, String address, String name) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        values.put(0x01, "none");
        values.put(0x12, "Office");
        values.put(0x13, "none");
        values.put(0x14, "secret");
        values.put(0x16, "3");
        values.put(0x51, "1");
        values.put(0x52, "192.168.1.20");
        values.put(0x53, "255.255.255.0");
        values.put(0x54, "192.168.1.1");
        values.put(0x5A, "0");
        values.put(0x5B, "8.8.8.8");
        values.put(0x5C, "8.8.4.4");
        accessPoints.add("0,Office,-40,3");
        accessPoints.add("1,Guest,-70,0");
        accessPoints.add("2,Lab,-60,6");
    }

    /**
     * Advertises "<id>.<n>" with the Uno's service to the running LE scans, at this RSSI.
     */
    public void advertise(BluetoothAdapter adapter, int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(UnoUuids.UNO_ADV_SERVICE.getLeastSignificantBits());
        record.putLong(UnoUuids.UNO_ADV_SERVICE.getMostSignificantBits());
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        new Advertiser(adapter, device, record.array()).start(rssi);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UnoUuids.UNO_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UnoUuids.UNO_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UnoUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(new byte[]{0});
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Tap());
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Drops the connection, as a Uno out of range would. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void receive(byte[] frame) {
        if (!UnoBleCommander.checkCrc(frame, UnoBleCommander.FRAME_SIZE - 1)) {
            return;
        }
        incoming.write(frame, 5, frame[4]);
        if (frame[3] != 0) {
            return;
        }
        int opcode = frame[1] & 0xFF;
        String text = new String(incoming.toByteArray(), StandardCharsets.UTF_8);
        incoming.reset();
        received.add(opcode);
        byte[] answer;
        if (failing.contains(opcode)) {
            answer = new byte[]{0x01};
        } else if (frame[2] == UnoBleCommander.KIND_READ) {
            String value = opcode == 0x09 ? String.valueOf(accessPoints.size()) : values.getOrDefault(opcode, "none");
            answer = value.getBytes(StandardCharsets.UTF_8);
        } else if (opcode == 0x08) {
            answer = accessPoints.get(Integer.parseInt(text.trim())).getBytes(StandardCharsets.UTF_8);
        } else {
            if (!ACTIONS.contains(opcode)) {
                values.put(opcode, text);
            }
            answer = new byte[]{0x00};
        }
        for (byte[] reply : UnoBleCommander.buildFrames(opcode, UnoBleCommander.KIND_REPLY, answer)) {
            if (garbled.contains(opcode)) {
                reply[UnoBleCommander.FRAME_SIZE - 1] ^= 0x01;
            }
            main.post(() -> {
                if (notifying) {
                    characteristic.setValue(reply);
                    app.onCharacteristicChanged(gatt, characteristic, reply);
                }
            });
        }
    }

    /** Forwards every callback to the app's, and hands each written frame to the device. */
    private class Tap extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            receive(shadowOf(g).getLatestWrittenBytes());
            app.onCharacteristicWrite(g, c, status);
        }
    }
}

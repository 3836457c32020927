/*
 * Builds command frames for the Uno's single GATT characteristic, sends them, and keeps the state
 * of multi-step exchanges that BleClient carries on. Each command method first records its id in
 * BleClient.currentCommand. send then finds the Uno service and characteristic on the bound
 * UnoBleService, buildFrames cuts the UTF-8 payload into CRC-checked 20-byte frames, and
 * UnoBleService.writeFrames queues them. The static chain fields hold the access-point list and
 * the pending Wi-Fi and Ethernet configs; all instances share them, so only one chain runs at a
 * time, and resetChains clears them after a timeout.
 */
package com.velvotor.delta.unolib.application;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.velvotor.delta.unolib.constant.UnoUuids;
import com.velvotor.delta.unolib.data.WifiConfig;
import com.velvotor.delta.unolib.model.EthernetConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Commands to the Uno. Every frame is 20 bytes:
 * [0] 0xA5, [1] opcode, [2] kind (read, write or reply), [3] frames still to follow,
 * [4] payload bytes in this frame, [5..18] payload, [19] CRC-8 of [0..18].
 * A value longer than 14 bytes is split over several frames. Each command sets
 * BleClient.currentCommand before it writes, so BleClient parses the reply for it.
 */
public class UnoBleCommander {

    public static final int FRAME_SIZE = 20;
    public static final int PAYLOAD_SIZE = 14;
    public static final byte MARKER = (byte) 0xA5;
    public static final byte KIND_READ = 0x00;
    public static final byte KIND_WRITE = 0x01;
    public static final byte KIND_REPLY = (byte) 0x80;

    /**
     * True while an access-point list is being collected: requestWifiList sets it and resetChains
     * clears it.
     */
    public static boolean gettingApList;
    public static List<String> apList = new ArrayList<>();
    /**
     * Index of the access point to ask for next, counting down toward zero; a count of 5 starts it
     * at 4.
     */
    public static int apRemaining;
    /**
     * Config whose later fields are still to be sent after the SSID; it is static so BleClient can
     * reach it, and resetChains clears it.
     */
    public static WifiConfig wifiConfig;
    public static EthernetConfig ethernetConfig;

    private final UnoBleService service;

    public UnoBleCommander(UnoBleService service) {
        this.service = service;
    }

    /**
     * Returns null when the service is null or when no discovered service has the Uno UUID, as
     * before discovery finishes, because getSupportedGattServices is then empty.
     */
    public static BluetoothGattService findService(UnoBleService service) {
        if (service == null) {
            return null;
        }
        for (BluetoothGattService gattService : service.getSupportedGattServices()) {
            if (UnoUuids.UNO_SERVICE.equals(gattService.getUuid())) {
                return gattService;
            }
        }
        return null;
    }

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service) {
        return service == null ? null : service.getCharacteristic(UnoUuids.UNO_CHARACTERISTIC);
    }

    /**
     * The marker goes in slot 0 and the opcode in slot 1, both masked to 0..255; send reads only
     * slot 1.
     */
    public static int[] buildCommand(byte opcode) {
        return new int[]{MARKER & 0xFF, opcode & 0xFF};
    }

    public static boolean sendValue(UnoBleService service, int[] command, String value) {
        return send(service, command, KIND_WRITE, value.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean requestValue(UnoBleService service, int[] command) {
        return send(service, command, KIND_READ, new byte[0]);
    }

    /**
     * Returns false without writing when the service or the characteristic cannot be found;
     * otherwise it returns the result of queuing the frames.
     */
    private static boolean send(UnoBleService service, int[] command, byte kind, byte[] payload) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(findService(service));
        return characteristic != null && service.writeFrames(characteristic, buildFrames(command[1], kind, payload));
    }

    /**
     * Splits a payload into frames, at least one, the count of frames still to follow in each.
     */
    public static List<byte[]> buildFrames(int opcode, byte kind, byte[] payload) {
        List<byte[]> frames = new ArrayList<>();
        // Ceiling division with a floor of one frame: 30 bytes give (30 + 13) / 14 = 3 frames. An
        // empty payload gives 0 but still gets one frame of length 0, so reads and bare writes
        // send a single header-only frame.
        int count = Math.max(1, (payload.length + PAYLOAD_SIZE - 1) / PAYLOAD_SIZE);
        for (int i = 0; i < count; i++) {
            // Full frames carry 14 bytes and the last frame carries the rest, so 30 bytes give
            // lengths of 14, 14 and 2.
            int length = Math.min(PAYLOAD_SIZE, payload.length - i * PAYLOAD_SIZE);
            byte[] frame = new byte[FRAME_SIZE];
            frame[0] = MARKER;
            frame[1] = (byte) opcode;
            frame[2] = kind;
            // Counts down to 0 on the last frame, which tells the receiver when the value is
            // complete; for 3 frames it reads 2, 1, 0.
            frame[3] = (byte) (count - 1 - i);
            frame[4] = (byte) length;
            // Payload bytes past length stay 0 from array creation, so the CRC sees the same
            // padding every time.
            System.arraycopy(payload, i * PAYLOAD_SIZE, frame, 5, length);
            // The CRC covers bytes 0 to 18, so it must be computed only after every header and
            // payload byte is in place.
            frame[FRAME_SIZE - 1] = crc8(frame, FRAME_SIZE - 1);
            frames.add(frame);
        }
        return frames;
    }

    /**
     * crcIndex is the position of the CRC byte, and every byte before it is checked. A null or
     * too-short packet, or one that does not start with the marker, fails before the CRC is
     * computed.
     */
    public static boolean checkCrc(byte[] packet, int crcIndex) {
        return packet != null && packet.length > crcIndex && packet[0] == MARKER
                && packet[crcIndex] == crc8(packet, crcIndex);
    }

    /**
     * CRC-8 with polynomial 0x07 over the first length bytes.
     */
    static byte crc8(byte[] data, int length) {
        // Starts at 0, shifts most significant bit first and applies no final XOR. For the single
        // byte 0x01, seven shifts reach 0x80 and the eighth gives (0x100 ^ 0x07) & 0xFF = 0x07.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // The & 0xFF after each shift keeps crc within one byte; without it the int would
                // keep the bits shifted past bit 7.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * Drops the state of an unfinished chain, after a timeout.
     */
    static void resetChains() {
        gettingApList = false;
        apList.clear();
        apRemaining = 0;
        wifiConfig = null;
        ethernetConfig = null;
        // Also zeroes BleClient's step counter, as requestWifiStatus does before a new status
        // read.
        BleClient.configStep = 0;
    }

    private boolean read(int command, int opcode) {
        // Set before sending, and left set even when the send fails.
        BleClient.currentCommand = command;
        return requestValue(service, buildCommand((byte) opcode));
    }

    private boolean write(int command, int opcode, String value) {
        BleClient.currentCommand = command;
        return sendValue(service, buildCommand((byte) opcode), value);
    }

    public boolean readInfo() {
        return read(100002, 0x01);
    }

    public boolean setDisplayName(String name) {
        return write(100001, 0x01, name);
    }

    public boolean setUserId(String userId) {
        return write(100003, 0x02, userId);
    }

    public boolean setCompanyId(String companyId) {
        return write(100004, 0x03, companyId);
    }

    public boolean setLatitude(String latitude) {
        return write(100005, 0x04, latitude);
    }

    public boolean setLongitude(String longitude) {
        return write(100006, 0x05, longitude);
    }

    public boolean saveToServer() {
        return write(100007, 0x06, "");
    }

    public boolean reboot() {
        return write(110000, 0x07, "");
    }

    public boolean startSoftAp() {
        return write(400000, 0x0A, "");
    }

    public boolean stopSoftAp() {
        return write(400001, 0x0B, "");
    }

    /**
     * Reads the Wi-Fi network in use: SSID here, then BleClient asks account, password and type.
     */
    public boolean requestWifiStatus() {
        // Restarts BleClient's step counter so that account, password and type follow the SSID in
        // order.
        BleClient.configStep = 0;
        return read(2000011, 0x12);
    }

    public boolean requestWifiCount() {
        return read(200002, 0x09);
    }

    /**
     * Asks for the access points the Uno sees, the last index first; BleClient asks the rest.
     */
    public boolean requestWifiList(int count) {
        // Clears entries left from an earlier list before the first new entry can arrive.
        apList.clear();
        // The device is asked for the highest index first, so a count of 3 sends "2"; a count of 0
        // sends "-1".
        apRemaining = count - 1;
        gettingApList = true;
        return write(200003, 0x08, String.valueOf(apRemaining));
    }

    /**
     * Sends the SSID; BleClient sends account, password and type as each is acknowledged.
     */
    public boolean sendWifiInfo(WifiConfig config) {
        // Stored before the write so it is already there when the SSID acknowledgement arrives.
        wifiConfig = config;
        return write(2000041, 0x12, config.getSsid());
    }

    public boolean applyWifi() {
        return write(200005, 0x17, "");
    }

    public boolean testWifiConnection() {
        return write(200006, 0x18, "");
    }

    public boolean requestEthernetTcpIp() {
        return read(301001, 0x51);
    }

    public boolean requestEthernetDns() {
        return read(302001, 0x5A);
    }

    /**
     * Sends the tab's switch; BleClient sends its other fields as each is acknowledged.
     */
    public boolean setEthernetConfig(EthernetConfig config) {
        ethernetConfig = config;
        // Each branch sends the config's single enabled flag as "1" or "0" with the opcode of its
        // tab; any type other than 0 or 1 takes the proxy branch.
        switch (config.getType()) {
            case 0:
                return write(311001, 0x51, config.isDhcpEnabled() ? "1" : "0");
            case 1:
                return write(312001, 0x5A, config.isManualDns() ? "1" : "0");
            default:
                return write(313001, 0x55, config.isProxyEnabled() ? "1" : "0");
        }
    }

    public boolean applyEthernet() {
        return write(305001, 0x5D, "");
    }

    public boolean testEthernetConnection() {
        return write(305002, 0x5E, "");
    }
}

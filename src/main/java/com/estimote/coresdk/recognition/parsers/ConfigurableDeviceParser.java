/*
 * Classifies a scan result as one of three configurable device kinds and builds a
 * ConfigurableDevice for it. parseDevice tries parseLocationDevice, then parseProximityDevice,
 * then parseNearable, and returns the first non-null result, so a packet fitting several layouts
 * is reported as the earliest. Location and proximity devices require bit 2 of the advertise
 * flags. Nearables are parsed by an internal NearableParser, and their MAC is remembered in
 * macByDeviceId so later packets without that flag can still be given an address.
 */
package com.estimote.coresdk.recognition.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.internal.ble.UuidUtils;
import com.estimote.coresdk.internal.text.StringUtils;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.filter.cache.CacheType;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.filter.cache.FilterBuilder;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.HashMap;
import java.util.Map;

public class ConfigurableDeviceParser extends ScanResultParser<ConfigurableDevice> {

    private static final ParcelUuid estimoteServiceUuid = UuidUtils.fromBytes(new byte[]{-102, -2});
    private static final ParcelUuid deviceInfoUuid = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Last MAC seen for each nearable id; written only when flag bit 2 is set, read when it is
     * not, and emptied by trimCache.
     */
    private final Map<DeviceId, MacAddress> macByDeviceId = new HashMap<>();

    /**
     * Built with a no-cache filter and a null callback, and only its parseNearable is called, so
     * it never reports results through onScanResult itself.
     */
    private NearableParser nearableParser = new NearableParser(
            new FilterBuilder(CacheType.NO_CACHE).build(), null);

    public ConfigurableDeviceParser(DeviceRssiFilter distanceCalculator, ResultCallback<ConfigurableDevice> callback) {
        super(distanceCalculator, callback);
    }

    @Override
    protected ConfigurableDevice parse(ScanResult2 result) {
        return parseDevice(result);
    }

    /**
     * Order matters: a packet that fits the location layout is never checked as a proximity device
     * or a nearable.
     */
    protected ConfigurableDevice parseDevice(ScanResult2 result) {
        ConfigurableDevice device = parseLocationDevice(result);
        if (device == null) {
            device = parseProximityDevice(result);
        } else {
            return device;
        }

        if (device == null) {
            device = parseNearable(result);
        } else {
            return device;
        }

        return device;
    }

    private ConfigurableDevice parseProximityDevice(ScanResult2 result) {
        ScanData scanData = result.scanData;
        byte[] manufacturerData = null;
        if (result.scanData.getManufacturerDataMap() != null) {
            manufacturerData = result.scanData.getManufacturerData(76);
        }

        // Any one of three shapes is enough: non-empty id 76 manufacturer data (proximity), the
        // Eddystone service (Eddystone), or a lone 7-byte deviceInfoUuid entry with no id 76 data
        // (config).
        boolean isEddystone = EddystoneParser.hasEddystoneService(result.scanData);
        boolean isProximity = manufacturerData != null && manufacturerData.length > 0;
        boolean isConfig = isConfigFrame(manufacturerData, scanData);

        // The advertised name must match "EST" or "estimote" by StringUtils.matches, in addition
        // to the shape and flag bit 2.
        boolean nameMatches = (StringUtils.matches("EST", scanData.getDeviceName())
                || StringUtils.matches("estimote", scanData.getDeviceName()));

        if ((isProximity || isEddystone || isConfig) && nameMatches && hasFlagBit2(scanData)) {
            int txPower = resolveTxPower(manufacturerData, scanData, isEddystone, isProximity, isConfig);
            final MacAddress mac = MacAddress.fromString(result.device.getAddress());

            // The device id is the MAC with colons removed, e.g. AA:BB:CC:DD:EE:FF becomes
            // AABBCCDDEEFF; version strings are empty and the motion and update flags are false.
            return new ConfigurableDevice(
                    DeviceType.PROXIMITY_BEACON,
                    DeviceId.fromString(result.device.getAddress().replaceAll(":", "")),
                    mac,
                    "",
                    "",
                    false,
                    false,
                    result.rssi,
                    txPower,
                    result.timestamp);
        }
        return null;
    }

    private boolean hasFlagBit2(ScanData scanData) {
        // Tests the bit with value 2: flags 6 pass since 6 & 2 = 2, flags 4 fail since 4 & 2 = 0.
        return (scanData.getAdvertiseFlags() & 2) == 2;
    }

    private ConfigurableDevice parseLocationDevice(ScanResult2 result) {
        ScanData scanData = result.scanData;
        byte[] estimoteLocationData = null;
        if (scanData.getServiceDataMap() != null) {
            estimoteLocationData = scanData.getServiceData(estimoteServiceUuid);
        }

        byte[] telemetricData = null;
        if (scanData.getManufacturerDataMap() != null) {
            telemetricData = scanData.getManufacturerData(349);
        }

        // Needs more than 4 bytes of service data under estimoteServiceUuid, a low nibble of 0 in
        // the first byte, and flag bit 2.
        if (estimoteLocationData != null &&
                estimoteLocationData.length > 4 &&
                (estimoteLocationData[0] & 0x0F) == 0 && hasFlagBit2(scanData)) {
            // The id takes length - 4 bytes from index 1 and the last 3 bytes are the version; a
            // 20-byte payload gives a 16-byte id (bytes 1–16) with version bytes 17–19.
            final byte[] deviceId = new byte[estimoteLocationData.length - 4];
            System.arraycopy(estimoteLocationData, 1, deviceId, 0, estimoteLocationData.length - 4);
            final byte[] versionData = new byte[3];
            System.arraycopy(estimoteLocationData, estimoteLocationData.length - 3, versionData, 0, 3);

            boolean isMoving = false;
            boolean updateReceived = false;
            // Bit 0 of byte 1 marks motion; bit 1 counts as an update only when byte 5 is there and
            // not above the current RSSI.
            if (telemetricData != null && telemetricData.length > 2 && (telemetricData[0] & 0xFF) == 129) {
                // Telemetry is used only when manufacturer id 349 data starts with 129; e.g. byte
                // 1 = 0x03 sets moving and, if byte 5 is at most the RSSI, update received.
                isMoving = ((telemetricData[1]) & 0x01) > 0;
                updateReceived = (((telemetricData[1]) >> 1) & 0x01) > 0 && telemetricData.length > 5
                        && telemetricData[5] <= result.rssi;
            }

            // Tx power is the constant -12 for location devices, and both version strings come
            // from the last 3 payload bytes.
            return new ConfigurableDevice(
                    DeviceType.LOCATION_BEACON,
                    DeviceId.fromBytes(deviceId),
                    MacAddress.fromString(result.device.getAddress()),
                    formatFirmwareVersion(versionData),
                    formatHardwareVersion(versionData),
                    isMoving,
                    updateReceived,
                    result.rssi,
                    -12,
                    result.timestamp);
        }
        return null;
    }

    private ConfigurableDevice parseNearable(ScanResult2 result) {
        Nearable nearable = this.nearableParser.parseNearable(result);
        if (nearable != null) {
            // The nearable identifier string becomes the DeviceId that keys the MAC cache.
            DeviceId deviceId = DeviceId.fromString(nearable.identifier);

            MacAddress macAddress = null;
            // With flag bit 2 the fresh MAC is cached; without it the cached one is used, and if
            // none was stored yet the nearable yields null.
            if (hasFlagBit2(result.scanData)) {
                macAddress = MacAddress.fromString(result.device.getAddress());
                trimCache();
                macByDeviceId.put(deviceId, macAddress);
            } else {
                macAddress = macByDeviceId.get(deviceId);
            }

            if (macAddress != null) {
                return new ConfigurableDevice(
                        DeviceType.NEARABLE,
                        deviceId,
                        macAddress,
                        nearable.firmwareVersion,
                        nearable.hardwareVersion,
                        false,
                        false,
                        result.rssi,
                        -12,
                        result.timestamp);
            }
        }
        return null;
    }

    private void trimCache() {
        // MAC addresses of nearables are cached by device id while flag bit 2 is set and reused otherwise;
        // the whole cache is cleared once it holds more than 100 entries.
        if (macByDeviceId.size() > 100) {
            macByDeviceId.clear();
        }
    }

    private boolean isConfigFrame(byte[] manufacturerData, ScanData scanData) {
        // Also requires no id 76 manufacturer data, so a packet is never both a config frame and a
        // proximity frame.
        return scanData.getServiceDataMap() != null &&
                scanData.getServiceDataMap().size() == 1 &&
                scanData.getServiceDataMap().containsKey(deviceInfoUuid) &&
                scanData.getServiceDataMap().get(deviceInfoUuid).length == 7 && manufacturerData == null;
    }

    private int resolveTxPower(byte[] manufacturerData, ScanData scanData, boolean isEddystone, boolean isProximity, boolean isConfig) {
        // Sources are tried in the order Eddystone, proximity, config. Eddystone subtracts 41 from
        // raw record byte 12, e.g. -18 gives -59; proximity uses the last id 76 byte; config uses
        // byte 6 of the deviceInfoUuid data; none gives 0.
        if (isEddystone) {
            return scanData.getBytes()[12] - 41;
        } else if (isProximity) {
            return manufacturerData[manufacturerData.length - 1];
        } else if (isConfig) {
            return scanData.getServiceData(deviceInfoUuid)[6];
        }
        return 0;
    }

    private String formatFirmwareVersion(byte[] data) {
        // Firmware is data[1] low nibble, then data[0] high and low nibbles: data[0]=0x21,
        // data[1]=0x04 give "4.2.1".
        return (data[1] & 0x0F) + "." + ((data[0] & 0xF0) >> 4) + "." + (data[0] & 0x0F);
    }

    private String formatHardwareVersion(byte[] data) {
        // Hardware is data[2] high and low nibbles, then data[1] high nibble: data[1]=0x30,
        // data[2]=0x12 give "1.2.3".
        return ((data[2] & 0xF0) >> 4) + "." + (data[2] & 0x0F) + "." + ((data[1] & 0xF0) >> 4);
    }
}

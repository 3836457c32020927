/*
 * Turns a 20-byte manufacturer-specific advertisement into a Nearable. hasNearableFrame screens
 * the scan, then buildNearable checks the leading byte and reads fixed offsets. Bytes 1–8 form the
 * id, which also seeds a BeaconRegion. Small helpers unpack the later bytes into hardware and
 * software strings, temperature, a motion flag, distances, intervals, a battery level and an RSSI
 * level. Several bytes are split bit by bit between helpers, so frame[12], frame[13] and frame[19]
 * each feed more than one field.
 */
package com.estimote.coresdk.recognition.parsers;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.bluetooth.utils.identifiers.BeaconDeviceId;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.packets.Nearable;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NearableParser extends ScanResultParser {

  public NearableParser(DeviceRssiFilter filter, ResultCallback callback) {
    super(filter, callback);
  }

  private String formatHardware(byte mode) {
    switch (mode) {
      case 1:
        return "D3.2";
      case 2:
        return "D3.3";
      case 3:
        return "D3.4";
      case 4:
        return "SB0";
      default:
        return "Unknown";
    }
  }

  private String formatSoftwareVersion(byte appVersion) {
    switch (appVersion) {
      case (byte) 0x81:
        return "SA1.0.0";
      case (byte) 0x82:
        return "SA1.0.1";
      default:
        return "Unknown";
    }
  }

  private String formatBootVersion(byte bootloaderVersion) {
    switch (bootloaderVersion) {
      case 1:
        return "SB1.0.0";
      default:
        return "Unknown";
    }
  }

  private Nearable.FirmwareState parseMode(byte status2) {
    boolean inAppMode = (status2 & 0x40) == 0x40;
    return inAppMode ? Nearable.FirmwareState.APP : Nearable.FirmwareState.BOOTLOADER;
  }

  private boolean hasFlag(byte status) {
    return (status & 0x40) == 0x40;
  }

  /**
   * The signed byte is scaled by 15.625, so 8 gives 125.0 and 0x80 gives -2000.0.
   */
  private double toDistance(byte distance) {
    return distance * 15.625;
  }

  /**
   * Takes a 12-bit value from all of frame[11] and the low nibble of frame[12], shifts it into the
   * top of 16 bits and treats bit 15 as the sign. For example, 0x140 gives 5120/256 = 20.0 and
   * 0xFF0 gives (0x7F00 - 32768)/256 = -1.0. The result is rounded away from zero to three
   * decimals.
   */
  private double readTemperature(byte[] frame) {
    int word1 = (frame[11] & 0xFF) + ((frame[12] & 0xFF) << 8);
    word1 &= 0x000FFF;
    int word2 = word1 << 4;

    double unrounded = (word2 & 0x8000) == 0
        ? Math.ceil((word2 & 0xffff) / 256.0 * 1000)
        : Math.floor(((word2 & 0x7fff) - 32768) / 256.0 * 1000);
    return unrounded / 1000.0;
  }

  /**
   * Reads bits 4–13 of the little-endian word in frame[12..13], that is, the high nibble of
   * frame[12] and the low six bits of frame[13]. This 10-bit value is scaled so that 1023 gives
   * about 3.6, then rounded to three decimals.
   */
  private double readVoltage(byte[] frame) {
    return Math.round(3.5999999999999996 * (((((frame[13] & 0xFF) << 8) + (frame[12] & 0xFF)) >>> 4) & 0x03FF)/ 1023 * 1000) / 1000.0;
  }

  // Bit 7 of byte 13 tells which of the two readings the voltage field holds
  private double readPrimaryReading(byte[] frame) {
    boolean types = (frame[13] & 0x80) != 0;
    return types ? 0 : readVoltage(frame);
  }

  private double readSecondaryReading(byte[] frame) {
    boolean types = (frame[13] & 0x80) != 0;
    return types ? readVoltage(frame) : 0;
  }

  /**
   * The top two bits pick seconds, minutes, hours or days and the low six bits give the count,
   * returned in seconds. For example, 0x45 is 5 minutes = 300, and 0xE2 is (34 - 32) weeks = 14
   * days = 1209600.
   */
  private long parseInterval(byte intervalByte) {
    long interval;
    TimeUnit baseUnit;

    byte exponent = (byte) (intervalByte & 0x3F);

    byte unit = (byte) ((intervalByte >>> 6) & 3);
    switch (unit) {
      case 0:
        baseUnit = TimeUnit.SECONDS;
        interval = exponent;
        break;
      case 1:
        baseUnit = TimeUnit.MINUTES;
        interval = exponent;
        break;
      case 2:
        baseUnit = TimeUnit.HOURS;
        interval = exponent;
        break;
      default:
        // Values from 32 up count weeks
        if (exponent < 32) {
          baseUnit = TimeUnit.DAYS;
          interval = exponent;
        } else {
          baseUnit = TimeUnit.DAYS;
          interval = 7 * (exponent - 32);
        }
    }

    return baseUnit.toSeconds(interval);
  }

  /**
   * Only the low nibble of frame[19] counts: 0–7 map to LEVEL_1–LEVEL_8, and any other value falls
   * back to LEVEL_4.
   */
  private com.estimote.coresdk.cloud.model.Level parseLevel(byte level) {
    byte strippedLevel = (byte) (level & 0x0F);
    switch (strippedLevel) {
      case 0:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_1;
      case 1:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_2;
      case 2:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_3;
      case 3:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_4;
      case 4:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_5;
      case 5:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_6;
      case 6:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_7;
      case 7:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_8;
      default:
        return com.estimote.coresdk.cloud.model.Level.LEVEL_4;
    }
  }

  /**
   * At or above 2.95 is HIGH, from 2.7 up to 2.95 is MEDIUM, anything else above zero is LOW. Zero
   * gives UNKNOWN, and readPrimaryReading returns zero whenever bit 7 of frame[13] is set.
   */
  private Nearable.BatteryLevel toProximity(double voltagePrimary, double voltageSecondary) {
    double maxVoltage = 2.95;
    double minVoltage = 2.7;

    if (voltagePrimary >= maxVoltage) {
      return Nearable.BatteryLevel.HIGH;
    } else if (voltagePrimary < maxVoltage && voltagePrimary >= minVoltage) {
      return Nearable.BatteryLevel.MEDIUM;
    } else if (voltagePrimary > 0) {
      return Nearable.BatteryLevel.LOW;
    }

    return Nearable.BatteryLevel.UNKNOWN;
  }

  /**
   * Needs at least 12 hex characters, otherwise substring or parseInt throws. Characters 0–7
   * finish the UUID's last group, 8–11 are the major and the rest the minor. For example,
   * "0123456789abcdef" gives a UUID ending 6af401234567, major 35243 and minor 52719.
   */
  private BeaconRegion createRegion(String nearableHash) {
    return new BeaconRegion("nearable-"+nearableHash,
        UUID.fromString("d0d3fa86-ca76-45ec-9bd9-6af4" + nearableHash.substring(0, 8)),
        Integer.parseInt(nearableHash.substring(8, 12), 16),
        Integer.parseInt(nearableHash.substring(12), 16));
  }

  private Nearable buildNearable(ScanData data, int rssi) {
    if (!hasNearableFrame(data)) {
      return null;
    }

    // hasNearableFrame has already guaranteed a 20-byte array, so indices 0–19 below stay in
    // range. A frame whose first byte is not 1 yields null.
    byte[] frame = data.getManufacturerSpecificData(349);
    if (frame[0] != 1) {
      return null;
    }

    // Bytes 1–8 give the id, whose hex string names the region and supplies its UUID tail, major
    // and minor.
    String nearableId = BeaconDeviceId.fromBytes(frame, 1, 8).toHexString();
    BeaconRegion region = createRegion(nearableId);

    Nearable.FirmwareState mode = parseMode(frame[19]);
    String hw = formatHardware(frame[9]);
    String sw = formatSoftwareVersion(frame[10]);
    String bloader = formatBootVersion(frame[10]);
    double temperature = readTemperature(frame);
    // frame[13] packs the motion flag (bit 6), the reading selector (bit 7) and the upper voltage
    // bits, so several reads share it.
    boolean moved = hasFlag(frame[13]);
    double distancePrimary = toDistance(frame[14]);
    double distanceSecondary = toDistance(frame[15]);
    double distanceTertiary = toDistance(frame[16]);

    long advInterval = parseInterval(frame[17]);
    long sensorDataInterval = parseInterval(frame[18]);
    Nearable.BatteryLevel proximity = toProximity(readPrimaryReading(frame), readSecondaryReading(frame));
    com.estimote.coresdk.cloud.model.Level rssiLevel = parseLevel(frame[19]);

    return new Nearable(nearableId, region, mode, hw, sw, bloader, temperature, rssi, moved,
        distancePrimary, distanceSecondary, distanceTertiary,
        advInterval, sensorDataInterval, proximity, rssiLevel);
  }


  /**
   * Requires a non-null but empty service UUID list, unlike Mirror and telemetry frames, which
   * need at least one UUID. It also requires exactly 20 bytes of manufacturer data under id 349.
   */
  public static boolean hasNearableFrame(ScanData result) {
    return result != null
        && result.getServiceUuids() != null
        && result.getServiceUuids().size() == 0
        && result.getManufacturerSpecificData(349) != null
        && result.getManufacturerSpecificData(349).length == 20;
  }

  protected Nearable parseNearable(ScanResult2 result) {
    return buildNearable(result.scanData, result.rssi);
  }

  @Override
  protected Object parse(ScanResult2 result) {
    return parseNearable(result);
  }
}

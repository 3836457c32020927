/*
 * Reassembles telemetry that arrives spread over several advertisements per device. A full frame
 * carries the 16-byte device id, while fragment frames A and B carry an 8-byte id prefix plus
 * sensor readings. All three are keyed by those first 8 id bytes in the states map, and each call
 * fills the shared EstimoteTelemetry for that key. The object is returned only after the full
 * frame and both fragments have been seen, in any order. Its entry is then removed so the next
 * round starts empty, and until then parseTelemetry returns null.
 */
package com.estimote.coresdk.recognition.parsers;

import android.os.ParcelUuid;
import android.os.SystemClock;

import com.estimote.coresdk.common.cache.Preconditions;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.Duration;
import com.estimote.coresdk.recognition.utils.Vector;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TelemetryParser extends ScanResultParser {

  /**
   * Keeps partial results between calls; an entry is removed only by complete.
   */
  private HashMap<DeviceId, TelemetryState> states;
  private static final ParcelUuid estimoteServiceUuid = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

  /**
   * Records which of the three frames have written into telemetry so far.
   */
  private static class TelemetryState {
    public EstimoteTelemetry telemetry;
    public boolean hasFrameA;
    public boolean hasFrameB;
    public boolean hasFullFrame;

    public TelemetryState() {
      telemetry = new EstimoteTelemetry();
    }
  }

  public TelemetryParser(DeviceRssiFilter filter, ResultCallback callback) {
    super(filter, callback);
    states = new HashMap<DeviceId, TelemetryState>();
  }

  private TelemetryState stateFor(DeviceId deviceId) {
    TelemetryState state = states.get(deviceId);
    if (state == null) {
      state = new TelemetryState();
      states.put(deviceId, state);
    }
    return state;
  }

  /**
   * Reads the frame A payload in order. Its length depends on protocolVersion (6, 7 or 10 bytes),
   * which fragmentPayloadLength checks beforehand.
   */
  private void parseFrameA(EstimoteTelemetry telemetry, ByteBuffer buffer) {
    // Each signed byte becomes a value of about ±2, so 127 gives 2.0 and -64 gives about -1.008.
    double accelerationX = (double) ((buffer.get() * 2)) / 127.0;
    double accelerationY = (double) ((buffer.get() * 2)) / 127.0;
    double accelerationZ = (double) ((buffer.get() * 2)) / 127.0;
    telemetry.acceleration = new Vector(accelerationX, accelerationY, accelerationZ);

    telemetry.previousMotionStateDuration = decodeDuration(buffer.get());
    telemetry.currentMotionStateDuration = decodeDuration(buffer.get());

    byte motionState = buffer.get();
    // Bits 0–1 give the motion state and bits 4–7 the four GPIO states. Bits 2–3 are read as error
    // flags only from version 2 on.
    telemetry.motionState = ((motionState & 3) > 0);
    telemetry.gpio = new boolean[]{
        ((motionState & 16) > 0),
        ((motionState & 32) > 0),
        ((motionState & 64) > 0),
        ((motionState & 128) > 0)
    };

    double temperature = 0;
    // Version 1 reads the errors from an extra flag byte and version 0 takes them from frame B
    // instead. Version 2 reads them from the motion byte and then reads four more bytes.
    if (telemetry.protocolVersion == 1) {
      byte tempFlags = buffer.get();
      telemetry.firmwareError = ((tempFlags & 1) > 0);
      telemetry.clockError = ((tempFlags & 2) > 0);
    }
    if (telemetry.protocolVersion >= 2) {
      telemetry.firmwareError = ((motionState & 4) >> 2 > 0);
      telemetry.clockError = ((motionState & 8) >> 3 > 0);

      byte[] temperatureRaw = new byte[4];
      buffer.get(temperatureRaw);

      // A little-endian 32-bit value divided by 256, so bytes 00 19 00 00 give 6400/256 = 25.0.
      // Below version 2 the stored value stays 0.
      long temp = (temperatureRaw[0] & 0xFF) + ((temperatureRaw[1] & 0xFF) << 8) +
          ((temperatureRaw[2] & 0xFF) << 16) + ((temperatureRaw[3] & 0xFF) << 24);
      temperature = temp / 256.0;
    }

    telemetry.pressure = temperature;
  }

  private void parseFrameB(EstimoteTelemetry telemetry, ByteBuffer buffer) {
    // Signed bytes divided by 128 give values from -1.0 up to about 0.992.
    double magneticFieldX = (double) buffer.get() / 128.0;
    double magneticFieldY = (double) buffer.get() / 128.0;
    double magneticFieldZ = (double) buffer.get() / 128.0;
    telemetry.magnetometer = new Vector(magneticFieldX, magneticFieldY, magneticFieldZ);

    byte ambientLightChannel2Byte = buffer.get();
    // The high nibble is a power-of-two exponent and the low nibble a mantissa, so 0x35 gives 8 *
    // 5 * 0.72 = 28.8.
    telemetry.ambientLight = Math.pow(2, (ambientLightChannel2Byte & 0xF0) >>> 4) *
        (ambientLightChannel2Byte & 0x0F) * 0.72;

    byte[] lightFrameByte = new byte[2];
    buffer.get(lightFrameByte, 0, 2);
    // A little-endian 16-bit word. Its low 12 bits hold the uptime value, bits 12–13 its unit
    // (with no week encoding) and bits 14–15 the lowest two temperature bits.
    short lightFrame = (short) (((lightFrameByte[0] & 0xFF) + (lightFrameByte[1] << 8)));
    short exponentBits = (short) ((lightFrame & 0x3FFF));
    telemetry.uptime = toDuration((byte) ((exponentBits & 0x3000) >> 12), exponentBits & 0x0FFF, false);

    int temperatureLowByte = buffer.get() & 0xFF;
    int temperatureHighByte = buffer.get() & 0xFF;
    // Builds a 12-bit value from those two bits, the next byte and the low two bits of the byte
    // after it, then divides by 16. Results of 128 and above wrap to negative, so raw 0xFF0 gives
    // 255.0 and then -1.0.
    double temperatureSigned = (((lightFrame & 0xC000) >>> 14) |
        (temperatureLowByte << 2) | ((temperatureHighByte & 0x03) << 10)) / 16.0;
    telemetry.temperature = (temperatureSigned >= 128) ? temperatureSigned - 256.0 : temperatureSigned;
    // The next byte, sign-extended and shifted left six, is joined with the top two bits of the
    // temperature high byte. For example, 50 with top bits 2 gives 3202.
    telemetry.batteryVoltage = (short) ((buffer.get() << 6) | ((temperatureHighByte & 0xC0) >> 6));

    // From version 1 on, the last byte is the battery level, where 0xFF means unknown (null).
    // Version 0 uses that byte for the error flags instead.
    if (telemetry.protocolVersion > 0) {
      int previousTemperatureByte = buffer.get() & 0xFF;
      telemetry.batteryLevel =
          (previousTemperatureByte == 0xFF) ? null : Integer.valueOf(previousTemperatureByte);
    } else {
      byte bits = buffer.get();
      telemetry.firmwareError = ((bits & 1) > 0);
      telemetry.clockError = ((bits & 2) > 0);
    }
  }

  /**
   * Gives the payload bytes that must follow the fragment header before parsing. Frame A needs 6
   * bytes in version 0, 7 in version 1 and 10 from version 2, and frame B always needs 10. Other
   * indices get 0, so they pass the check, update version, RSSI and timestamp, and then yield
   * null.
   */
  private static int fragmentPayloadLength(int frameIndex, int protocolVersion) {
    if (frameIndex == 0) {
      if (protocolVersion == 1) {
        return 7;
      }
      return protocolVersion >= 2 ? 10 : 6;
    }
    if (frameIndex == 1) {
      return 10;
    }
    return 0;
  }

  /**
   * Returns the assembled telemetry only when all three flags are set, and removes the entry so
   * later frames start fresh. checkNotNull holds because only the full frame sets deviceId, and
   * hasFullFrame is required here.
   */
  public EstimoteTelemetry complete(DeviceId deviceId, TelemetryState state) {
    if (state.hasFullFrame && (state.hasFrameA && state.hasFrameB)) {
      states.remove(deviceId);
      Preconditions.checkNotNull(state.telemetry.deviceId);
      return state.telemetry;
    }

    return null;
  }

  public Duration decodeDuration(byte duration) {
    // The top two bits select the unit and the low six bits the value. For example, 0xE2 is unit 3
    // with value 34, meaning (34 - 32) * 7 = 14 days.
    byte unit = (byte) ((duration & 0xC0) >> 6);
    byte rawVal = (byte) (duration & 0x3F);

    return toDuration(unit, rawVal, true);
  }


  /**
   * With handleWeeks, day values of 32 and above count weeks starting from 32; without it they are
   * plain days. Units outside 0–3 give null, but both callers here mask the unit to two bits.
   */
  public Duration toDuration(byte unit, int value, boolean handleWeeks) {
    switch (unit) {
      case 0:
        return new Duration(TimeUnit.SECONDS, value);
      case 1:
        return new Duration(TimeUnit.MINUTES, value);
      case 2:
        return new Duration(TimeUnit.HOURS, value);
      case 3:
        if (handleWeeks) {
          return value < 32
              ? new Duration(TimeUnit.DAYS, value)
              : new Duration(TimeUnit.DAYS, (value - 32) * 7);
        }
        return new Duration(TimeUnit.DAYS, value);
    }

    return null;
  }

  @Override
  public Object parse(ScanResult2 result) {
    return parseTelemetry(result);
  }

  public EstimoteTelemetry parseTelemetry(ScanResult2 result) {
    // A telemetry advertisement needs a non-empty service UUID list and service data under the
    // fixed UUID; any other scan yields null.
    if (result.scanData == null
        || result.scanData.getServiceUuids() == null
        || result.scanData.getServiceUuids().size() == 0) {
      return null;
    }

    ParcelUuid telemetryServiceUuid =
        result.scanData.getServiceData(estimoteServiceUuid) == null ? null : estimoteServiceUuid;
    if (telemetryServiceUuid == null) {
      return null;
    }

    byte[] serviceData = result.scanData.getServiceData(telemetryServiceUuid);
    if (serviceData == null) {
      return null;
    }

    ByteBuffer buffer = ByteBuffer.wrap(serviceData);
    if (!buffer.hasRemaining()) {
      return null;
    }

    // The low nibble is the frame type and the high nibble the protocol version. For example, 0x12
    // is a version 1 fragment and 0x10 a full frame, while 0x01 (type 1 at version 0) or any type
    // above 2 yields null.
    byte telemetryHeaderByte = buffer.get();
    int frameType = telemetryHeaderByte & 0x0F;
    int protocolVersion = (telemetryHeaderByte & 0xF0) >> 4;
    if (frameType != 0 && (frameType != 1 || protocolVersion <= 0)) {
      if (frameType == 2) {
        // Fragment
        if (buffer.remaining() < 9) {
          return null;
        }
        byte[] deviceIdBytes = new byte[8];
        buffer.get(deviceIdBytes);
        DeviceId deviceId = DeviceId.fromBytes(deviceIdBytes);
        // Only the low two bits of the index byte count: 0 is frame A and 1 is frame B.
        int frameIndex = buffer.get() & 3;
        if (buffer.remaining() < fragmentPayloadLength(frameIndex, protocolVersion)) {
          return null;
        }
        TelemetryState state = stateFor(deviceId);
        EstimoteTelemetry telemetry = state.telemetry;

        // Version and RSSI are overwritten by whichever frame arrived last, and the version also
        // decides how frames A and B are read.
        telemetry.protocolVersion = protocolVersion;
        telemetry.rssi = result.rssi;
        // Treats result.timestamp as an elapsedRealtime reading and shifts it to wall-clock
        // millis. For example, now 1,000,000, elapsed 500 and timestamp 400 give 999,900.
        telemetry.timestamp = new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime() + result.timestamp);

        if (frameIndex == 0) {
          parseFrameA(telemetry, buffer);
          state.hasFrameA = true;
          return complete(deviceId, state);
        } else if (frameIndex == 1) {
          parseFrameB(telemetry, buffer);
          state.hasFrameB = true;
          return complete(deviceId, state);
        }

      }
    } else {
      // Full frame
      if (buffer.remaining() < 16) {
        return null;
      }
      byte[] deviceIdBytes = new byte[16];
      buffer.get(deviceIdBytes);
      // The first 8 id bytes form the key, matching the prefix that fragments carry, while the
      // full 16-byte id is kept on the telemetry.
      DeviceId deviceId = DeviceId.fromBytes(deviceIdBytes, 0, 8);
      TelemetryState state = stateFor(deviceId);
      EstimoteTelemetry telemetry = state.telemetry;

      telemetry.deviceId = DeviceId.fromBytes(deviceIdBytes);
      state.hasFullFrame = true;
      return complete(deviceId, state);
    }

    return null;
  }
}

/*
 * Recognizes and decodes a Mirror advertisement from the service data stored under a fixed 128-bit
 * service UUID. hasMirrorFrame screens a scan, then parseMirror, reached through parse, reads the
 * header, device id, transmit power and an optional online flag into a Mirror.
 */
package com.estimote.coresdk.recognition.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.recognition.filter.cache.DeviceRssiFilter;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.nio.ByteBuffer;
import java.util.UUID;

public class MirrorParser extends ScanResultParser {

  private static final ParcelUuid estimoteServiceUuid = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

  public MirrorParser(DeviceRssiFilter filter, ResultCallback callback) {
    super(filter, callback);
  }

  /**
   * Needs at least 18 bytes (a header byte, a 16-byte device id and the transmit-power byte), a
   * header whose low nibble is 6, and a non-empty service UUID list.
   */
  public static boolean hasMirrorFrame(ScanData scanData) {
    return scanData != null
        && scanData.getServiceUuids() != null
        && scanData.getServiceUuids().size() != 0
        && scanData.getServiceData(estimoteServiceUuid) != null
        && scanData.getServiceData(estimoteServiceUuid).length >= 18
        && (scanData.getServiceData(estimoteServiceUuid)[0] & 0x0F) == 0x06;
  }

  @Override
  protected Object parse(ScanResult2 result) {
    return parseMirror(result);
  }

  protected Mirror parseMirror(ScanResult2 result) {
    if (!hasMirrorFrame(result.scanData)) {
      return null;
    }

    final MacAddress macAddress = MacAddress.fromString(result.device.getAddress());
    final ByteBuffer buffer = ByteBuffer.wrap(result.scanData.getServiceData(estimoteServiceUuid));
    // Skips the header byte, which hasMirrorFrame has already checked.
    buffer.get();

    final byte[] deviceIdBytes = new byte[16];
    buffer.get(deviceIdBytes);
    final DeviceId deviceId = DeviceId.fromBytes(deviceIdBytes);
    final byte rssiTx = buffer.get();
    // The 19th byte is optional: when it is absent the device counts as online, otherwise bit 7
    // decides, so 0x80 gives true and 0x7F gives false.
    final boolean isOnline = !buffer.hasRemaining() || (buffer.get() & 0x80) > 0;

    return new Mirror(deviceId, macAddress, distanceCalculator.filter(result.device, result.rssi, result.timestamp), rssiTx, isOnline);
  }
}

package com.estimote.coresdk.scanning.filter;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.estimote.coresdk.common.cache.Preconditions;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.beacon.SecureBeaconRegion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates scan filters for a beacon region. Manufacturer data is matched against the
 * 0x02 0x15 prefix followed by the region's UUID, major and minor, as far as they are set.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BeaconRegionFilter implements ScanFilterProvider {

  private static final ParcelUuid DEVICE_INFO_SERVICE_UUID =
      ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");

  private final BeaconRegion region;

  public BeaconRegionFilter(BeaconRegion region) {
    Preconditions.checkNotNull(region, "Beacon region cannot be null");
    this.region = region;
  }

  /**
   * Layout: 0x02 0x15, then 16 UUID bytes, then 2 bytes each for major and minor, big-endian. A
   * region with UUID and major 258 gives 20 bytes ending 0x01 0x02.
   */
  private static ScanFilter createManufacturerFilter(BeaconRegion region) {
    ScanFilter.Builder builder = new ScanFilter.Builder();
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
    try {
      // the manufacturer specific data starts with 0x02 0x15
      dos.write(0x02);
      dos.write(0x15);
      // Each part is written only if every earlier part is set, so a minor without a major is
      // never matched.
      if (region.getProximityUUID() != null) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.putLong(region.getProximityUUID().getMostSignificantBits());
        byteBuffer.putLong(region.getProximityUUID().getLeastSignificantBits());
        dos.write(byteBuffer.array());
        if (region.getMajor() != null) {
          dos.writeShort(region.getMajor());
          if (region.getMinor() != null) {
            dos.writeShort(region.getMinor());
          }
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // 76 (0x004C) is Apple's Bluetooth company identifier
    builder.setManufacturerData(
        76,
        byteArrayOutputStream.toByteArray());
    builder.build();
    return builder.build();
  }

  private static ScanFilter createDeviceNameFilter() {
    // The service data and its mask must have equal lengths, 7 bytes here.
    return new ScanFilter.Builder()
        .setDeviceName("estimote")
        .setServiceData(
            DEVICE_INFO_SERVICE_UUID,
            new byte[7],
            new byte[7]).build();
  }

  /**
   * Builds scan filters to match the region criteria. A device name filter is added if the
   * region has no UUID, major and minor. A manufacturer data filter is added unless the region
   * is a {@link SecureBeaconRegion}.
   * @return list of filters to use for scanning.
   */
  @Override
  public List<ScanFilter> createScanFilters() {
    List<ScanFilter> filters = new LinkedList<>();
    // Only a region with no UUID, major or minor gets the device name filter.
    if (region.getProximityUUID() == null && region.getMajor() == null && region.getMinor() == null) {
      filters.add(createDeviceNameFilter());
    }

    // secure beacon regions get no manufacturer data filter
    if (region instanceof SecureBeaconRegion) {
      // A secure region can return an empty list here.
      return filters;
    }

    filters.add(createManufacturerFilter(region));
    return filters;
  }

  @Override
  public String toString() {
    return "BeaconRegionFilter{" +
        "region=" + region +
        '}';
  }
}

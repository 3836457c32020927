/*
 * Collects the configurable-device packets in a scan snapshot, orders them from strongest to
 * weakest signal and passes that list to the delivery's configurable-device callback. The handler
 * keeps no state between calls.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.ScanResultDelivery;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple packet handler that delivers recent ConfigurableDevice packets to a scanning iteration
 * delivery.
 */
class ConfigurableDeviceHandler implements PacketHandler {

    /**
     * Compares ConfigurableDevice packets by RSSI, starting with strongest.
     */
    private static final Comparator<ConfigurableDevice> deviceOrder = new Comparator<ConfigurableDevice>() {
        @Override
        public int compare(ConfigurableDevice lhs, ConfigurableDevice rhs) {
            // Compares the RSSI values as ints to find the stronger reading and uses Integer
            // equality for ties, so -50 sorts before -70 and equal readings return 0.
            if (rhs.rssi.intValue() < lhs.rssi.intValue()) {
                return -1;
            } else if (rhs.rssi.equals(lhs.rssi)) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    @Override
    public void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery) {
        delivery.deliverConfigurableDevices(collectDevices(snapshot));
    }

    private List<ConfigurableDevice> collectDevices(PacketSnapshot snapshot) {
        List<ConfigurableDevice> devices = snapshot.getPackets(PacketType.CONFIGURABLE_DEVICE);
        // Sorts the list the snapshot returned in place. The sort is stable, so readings of equal
        // strength keep the snapshot's order.
        Collections.sort(devices, deviceOrder);
        return devices;
    }
}

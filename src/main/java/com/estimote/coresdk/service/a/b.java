package com.estimote.coresdk.service.a;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import java.util.List;

/**
 * A ranging listener whose subclasses receive the beacons through a(region, beacons).
 */
public abstract class b implements BeaconManager.BeaconRangingListener {

    public abstract void a(BeaconRegion region, List<Beacon> beacons);

    @Override
    public void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons) {
        a(region, beacons);
    }
}

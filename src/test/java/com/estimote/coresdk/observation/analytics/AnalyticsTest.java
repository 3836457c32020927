package com.estimote.coresdk.observation.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.estimote.coresdk.cloud.api.StandInReader;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.observation.proximity.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void storesSightingsOfOwnedBeaconsAndUploadsThemInBatches() {
        StandIn.start();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "uno-sense-test", "0123456789abcdef");
        UUID uuid = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
        Beacon owned = new Beacon(uuid, MacAddress.fromString("00:00:00:00:00:01"), 100, 7, -59, -60);
        Beacon stranger = new Beacon(uuid, MacAddress.fromString("00:00:00:00:00:03"), 100, 9, -59, -60);
        SqliteEventStore store = new SqliteEventStore(RuntimeEnvironment.getApplication());

        AnalyticsListener analytics = new AnalyticsProvider().create(RuntimeEnvironment.getApplication());
        assertTrue("owned beacons fetched", Host.runUntil(() -> {
            analytics.recordBeacon(owned, Proximity.NEAR);
            return store.countEvents() == 1;
        }));
        // The beacon with minor 9 is not owned, so its sighting leaves the count at 1.
        analytics.recordBeacon(stranger, Proximity.NEAR);
        assertEquals(1, store.countEvents());

        // Together with the first sighting, 100 sightings of the owned beacon are now stored; the
        // test then waits for the upload to empty the store.
        for (int i = 1; i < 100; i++) {
            analytics.recordBeacon(owned, Proximity.IMMEDIATE);
        }
        assertTrue("sent batch deleted", Host.runUntil(() -> store.countEvents() == 0));
        String uploaded = StandInReader.read("/telemetry/batch");
        // Regions are sent as uuid:major:minor, so the owned beacon appears as ":100:7" and the
        // stranger's ":100:9" must not.
        assertTrue(uploaded.contains("\"region\": \"" + uuid + ":100:7\""));
        assertTrue(!uploaded.contains(":100:9"));
    }
}

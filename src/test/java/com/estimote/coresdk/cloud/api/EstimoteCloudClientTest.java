/*
 * Robolectric tests for EstimoteCloudClient. Every request goes through call, which waits until
 * its callback fires and returns either the response or the ApiException. Before each test, setUp
 * starts StandIn and initializes the SDK. One test walks through the beacon list, a single beacon,
 * a nearable read and update, an event upload and telemetry; the other checks the failure for an
 * unknown beacon.
 */
package com.estimote.coresdk.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.model.AnalyticsEvent;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.TelemetryReport;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.ApiException;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.renbevik.dhvac.unosense.stubs.Host;
import com.renbevik.dhvac.unosense.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EstimoteCloudClientTest {

    /**
     * Beacon UUID that the tests expect in the listed beacons and in the region and error strings.
     */
    static final UUID OWNED = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

    @Before
    public void setUp() {
        StandIn.start();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "uno-sense-test", "0123456789abcdef");
    }

    /** Waits for the callback and returns what it got: the response, or the ApiException. */
    static <T> Object call(java.util.function.Consumer<Callback<T>> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new Callback<T>() {
            @Override
            public void onSuccess(T response) {
                // A null response, such as the upload reply, becomes "no content", because a null
                // in result would read as still waiting.
                result.set(response == null ? "no content" : response);
            }

            @Override
            public void onFailure(ApiException failure) {
                result.set(failure);
            }
        });
        // Host.runUntil must report true, so a callback that never fires fails the test instead of
        // returning null.
        assertTrue(Host.runUntil(() -> result.get() != null));
        return result.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsBeaconsAndNearablesAndUploads() {
        EstimoteCloudClient cloud = EstimoteCloudClient.getInstance();
        // The cast is unchecked because call returns Object; the explicit type argument sets the
        // callback's type.
        List<BeaconInfo> beacons = (List<BeaconInfo>) EstimoteCloudClientTest.<List<BeaconInfo>>call(cloud::getBeacons);
        assertEquals(2, beacons.size());
        assertEquals(OWNED, beacons.get(0).uuid);
        assertEquals("00:00:00:00:00:01", beacons.get(0).macAddress.asString());

        // Major 100 and minor 8 select the beacon, and the assertion checks that minor 8 comes
        // back.
        BeaconInfo one = (BeaconInfo) EstimoteCloudClientTest.<BeaconInfo>call(c -> cloud.getBeaconByUuid(OWNED, 100, 8, c));
        assertEquals(8, one.minor);

        NearableInfo nearable = (NearableInfo) EstimoteCloudClientTest.<NearableInfo>call(c -> cloud.getNearable("0102030405060708", c));
        assertEquals(Color.MINT_COCKTAIL, nearable.state);
        assertEquals(NearableType.BIKE, nearable.status);
        NearableInfo flags = new NearableInfo();
        flags.primaryFlag = true;
        // Only primaryFlag is set for the update, and the returned nearable must carry it.
        NearableInfo updated = (NearableInfo) EstimoteCloudClientTest.<NearableInfo>call(
                c -> cloud.updateNearable(DeviceId.fromString("0102030405060708"), flags, c));
        assertEquals(Boolean.TRUE, updated.primaryFlag);

        AnalyticsEvent event = new AnalyticsEvent();
        // The region text is the UUID, then 100 and 7, joined by colons.
        event.region = OWNED + ":100:7";
        event.eventType = EventType.NEAR;
        assertEquals("no content", EstimoteCloudClientTest.<Void>call(c -> cloud.uploadEvents(Collections.singletonList(event), c)));
        TelemetryReport report = new TelemetryReport();
        report.deviceId = DeviceId.fromString("0102030405060708");
        // sendTelemetry takes no callback, so the test waits until the text read from /telemetry
        // holds the device id.
        cloud.sendTelemetry(Collections.singletonList(report));
        assertTrue(Host.runUntil(() -> StandInReader.read("/telemetry").contains("0102030405060708")));
    }

    @Test
    public void anUnknownBeaconFailsWithTheCloudsStatusAndMessage() {
        ApiException failure = (ApiException) EstimoteCloudClientTest.<BeaconInfo>call(
                c -> EstimoteCloudClient.getInstance().getBeaconByUuid(OWNED, 1, 1, c));
        assertEquals(404, failure.statusCode);
        // The message gives the UUID in upper case, followed by the two numbers that were passed.
        assertEquals("No beacon B9407F30-F5F8-466E-AFF9-25556B57FE6D:1:1", failure.getMessage());
    }
}

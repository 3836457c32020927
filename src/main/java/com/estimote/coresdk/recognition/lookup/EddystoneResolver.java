/*
 * Turns an Eddystone EID advertisement into an Eddystone object that carries the EID and, when the
 * lookup finds one, the beacon it maps to. The constructor sets up an ExpiringCache whose loader
 * sends the EID lookup through the Google cloud client. resolve works only once the Estimote cloud
 * client is authenticated, and it routes each request through that cache. Every object built here
 * copies MAC address, TX power and RSSI from the advertisement and leaves the other fields null.
 */
package com.estimote.coresdk.recognition.lookup;

import com.estimote.coresdk.cloud.api.EstimoteCloudClient;
import com.estimote.coresdk.cloud.google.CloudClient;
import com.estimote.coresdk.cloud.google.model.BeaconsResponse;
import com.estimote.coresdk.common.cache.ExpiringCache;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneAdvertisement;
import com.estimote.coresdk.recognition.packets.EddystoneEID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EddystoneResolver {

    private final ExpiringCache<EddystoneAdvertisement, Eddystone> resolver;

    public EddystoneResolver() {
        resolver = new ExpiringCache<>(new ExpiringCache.Loader<EddystoneAdvertisement, Eddystone>() {
            @Override
            public void load(final EddystoneAdvertisement eddystoneStub, final ExpiringCache.Callback<Eddystone> callback) {
                CloudClient.getInstance().lookupEddystoneEid(eddystoneStub, new Callback<BeaconsResponse>() {

                    @Override
                    public void failure(RetrofitError error) {
                        callback.onFailure();
                    }

                    @Override
                    public void success(BeaconsResponse response, Response metadata) {
                        // Only the first entry of the beacons list is used. A null or empty list
                        // still counts as a success with a null beacon, so the caller gets back
                        // the bare EID.
                        if (response.beacons != null && !response.beacons.isEmpty()) {
                            callback.onSuccess(new Eddystone(eddystoneStub.macAddress, eddystoneStub.txPower,
                                    eddystoneStub.rssi, null, null, null, null,
                                    null, new EddystoneEID(eddystoneStub.eid.toHexString(),
                                    response.beacons.get(0))));
                        } else {
                            callback.onSuccess(new Eddystone(eddystoneStub.macAddress, eddystoneStub.txPower,
                                    eddystoneStub.rssi, null, null, null, null,
                                    null, new EddystoneEID(eddystoneStub.eid.toHexString(), null)));
                        }
                    }
                });
            }
        });
    }

    public void resolve(final EddystoneAdvertisement advertisement, final EddystoneCallback callback) {
        if (!isInitialized()) {
            // Without authentication nothing is returned, not even the bare EID.
            return;
        }

        resolver.get(advertisement, new ExpiringCache.Callback<Eddystone>() {
            // A failed lookup still reaches the caller. It gets an object holding only the EID hex
            // string, built with the shorter EddystoneEID constructor.
            @Override
            public void onFailure() {
                callback.onResult(new Eddystone(advertisement.macAddress, advertisement.txPower, advertisement.rssi,
                        null, null, null, null, null,
                        new EddystoneEID(advertisement.eid.toHexString())));
            }

            @Override
            public void onSuccess(Eddystone eddystone) {
                if (eddystone != null) {
                    callback.onResult(eddystone);
                }
            }
        });
    }

    protected boolean isInitialized() {
        return EstimoteCloudClient.isAuthenticated();
    }

    public interface EddystoneCallback {

        void onResult(Eddystone eddystone);
    }
}

package com.estimote.coresdk.recognition.lookup;

import com.estimote.coresdk.base.network.cloud.CloudCallback;
import com.estimote.coresdk.base.network.cloud.CloudError;
import com.estimote.coresdk.base.network.cloud.meta.RequestMetadata;
import com.estimote.coresdk.cloud.api.EstimoteCloudClient;
import com.estimote.coresdk.cloud.google.CloudClient;
import com.estimote.coresdk.cloud.google.model.BeaconsResponse;
import com.estimote.coresdk.common.cache.ExpiringCache;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneAdvertisement;
import com.estimote.coresdk.recognition.packets.EddystoneEID;

/**
 * Resolves Eddystone EID advertisements through the cloud. Each result is cached in an
 * ExpiringCache keyed by the advertisement.
 */
public class EddystoneResolver {

    private final ExpiringCache<EddystoneAdvertisement, Eddystone> resolver;

    public EddystoneResolver() {
        resolver = new ExpiringCache<>(new ExpiringCache.Loader<EddystoneAdvertisement, Eddystone>() {
            @Override
            public void load(final EddystoneAdvertisement eddystoneStub, final ExpiringCache.Callback<Eddystone> callback) {
                CloudClient.getInstance().lookupEddystoneEid(eddystoneStub, new CloudCallback<BeaconsResponse>() {

                    @Override
                    public void onFailure(CloudError error) {
                        callback.onFailure();
                    }

                    @Override
                    public void onSuccess(BeaconsResponse response, RequestMetadata metadata) {
                        // A non-empty beacon list puts its first entry into the EID. A null or
                        // empty list still reports success, with a null resolution, so an unknown
                        // EID never goes through onFailure.
                        if (response.beacons != null && !response.beacons.isEmpty()) {
                            callback.onSuccess(new Eddystone(eddystoneStub.macAddress, eddystoneStub.rssi,
                                    eddystoneStub.txPower, null, null, null, null,
                                    null, new EddystoneEID(eddystoneStub.eidFrame.getEphemeralId(),
                                    response.beacons.get(0))));
                        } else {
                            callback.onSuccess(new Eddystone(eddystoneStub.macAddress, eddystoneStub.rssi,
                                    eddystoneStub.txPower, null, null, null, null,
                                    null, new EddystoneEID(eddystoneStub.eidFrame.getEphemeralId(), null)));
                        }
                    }
                });
            }
        });
    }

    public void resolve(final EddystoneAdvertisement advertisement, final EddystoneCallback callback) {
        // Without an authenticated cloud client the callback is never invoked.
        if (!isInitialized()) {
            return;
        }

        resolver.get(advertisement, new ExpiringCache.Callback<Eddystone>() {
            @Override
            public void onFailure() {
                callback.onResult(new Eddystone(advertisement.macAddress, advertisement.rssi, advertisement.txPower,
                        null, null, null, null, null,
                        new EddystoneEID(advertisement.eidFrame.getEphemeralId())));
            }

            @Override
            public void onSuccess(Eddystone eddystone) {
                // A null value from the cache produces no callback at all.
                if (eddystone != null) {
                    callback.onResult(eddystone);
                }
            }
        });
    }

    protected boolean isInitialized() {
        return EstimoteCloudClient.getInstance().isAuthenticated();
    }

    public interface EddystoneCallback {

        void onResult(Eddystone eddystone);
    }
}

/*
 * Fills in the state and status of a scanned nearable from its cloud record. resolve goes through
 * an ExpiringCache whose loader fetches the record by identifier. On each load it also sends an
 * update carrying the packet's primary and secondary flags. The nearable passed in is changed in
 * place and always handed back, with UNKNOWN values when no record is available.
 */
package com.estimote.coresdk.recognition.lookup;

import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.api.EstimoteCloudClient;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.common.cache.ExpiringCache;
import com.estimote.coresdk.common.exception.ApiException;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.utils.DeviceId;

public class NearableResolver {

    private final ExpiringCache<Nearable, NearableInfo> resolver;

    public NearableResolver() {
        resolver = new ExpiringCache<>(new ExpiringCache.Loader<Nearable, NearableInfo>() {
            @Override
            public void load(final Nearable stub, final ExpiringCache.Callback<NearableInfo> callback) {
                EstimoteCloudClient.getInstance().getNearable(stub.identifier, new com.estimote.coresdk.cloud.callback.Callback<NearableInfo>() {
                    @Override
                    public void onSuccess(NearableInfo info) {
                        callback.onSuccess(info);
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        // Every fetch error becomes a null success, so resolve takes its UNKNOWN
                        // branch rather than onFailure.
                        callback.onSuccess(null);
                    }
                });
                // The update goes out right after the fetch is issued, without waiting for the
                // fetch's reply.
                updateNearableInfo(stub);
            }
        });
    }

    private void updateNearableInfo(Nearable stub) {
        NearableInfo ni = new NearableInfo();
        ni.identifier = stub.identifier;

        // Only flags that are set get copied. Unset flags keep whatever NearableInfo starts with.
        if (stub.hasPrimaryFlag()) {
            ni.primaryFlag = true;
        }

        if (stub.hasSecondaryFlag()) {
            ni.secondaryFlag = true;
        }

        // Both outcomes of the update are ignored, so it never affects what resolve reports.
        EstimoteCloudClient.getInstance().updateNearable(DeviceId.fromString(stub.identifier), ni, new Callback<NearableInfo>() {
            @Override
            public void onSuccess(NearableInfo info) {
            }

            @Override
            public void onFailure(ApiException error) {
            }
        });
    }

    /**
     * This writes state and status on the caller's own Nearable object, not on a copy.
     */
    public void resolve(final Nearable nearable, final NearableCallback callback) {
        resolver.get(nearable, new ExpiringCache.Callback<NearableInfo>() {
            @Override
            public void onFailure() {
                nearable.state = Color.UNKNOWN;
                nearable.status = NearableType.UNKNOWN;
                callback.onResult(nearable);
            }

            @Override
            public void onSuccess(NearableInfo info) {
                if (info != null) {
                    nearable.state = info.state;
                    nearable.status = info.status;
                } else {
                    nearable.state = Color.UNKNOWN;
                    nearable.status = NearableType.UNKNOWN;
                }
                callback.onResult(nearable);
            }
        });
    }

    public interface NearableCallback {

        void onResult(Nearable nearable);
    }
}

/*
 * Resolves a scanned beacon with a secure UUID into its real identifiers by asking the cloud
 * client for the record behind its UUID, major and minor. resolve first drops packets that are not
 * secure and returns early while the cloud client is unauthenticated. It then asks the
 * ExpiringCache built in the constructor, whose loader makes the cloud request. A found record is
 * merged with the radio readings of the scanned packet and handed to BeaconCallback. A missing
 * record or an error produces no callback at all.
 */
package com.estimote.coresdk.recognition.lookup;

import com.estimote.coresdk.cloud.api.EstimoteCloudClient;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.common.cache.ExpiringCache;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.common.exception.ApiException;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.SecureUuidChecker;

public class BeaconResolver {

    private final ExpiringCache<Beacon, BeaconInfo> resolver;

    public BeaconResolver() {
        resolver = new ExpiringCache<>(new ExpiringCache.Loader<Beacon, BeaconInfo>() {
            @Override
            public void load(Beacon beacon, final ExpiringCache.Callback<BeaconInfo> callback) {
                cloudManager().getBeaconByUuid(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(),
                        new com.estimote.coresdk.cloud.callback.Callback<BeaconInfo>() {
                            @Override
                            public void onSuccess(BeaconInfo response) {
                                callback.onSuccess(response);
                            }

                            @Override
                            public void onFailure(ApiException exc) {
                                // A 404 means the cloud has no record for these identifiers. It is
                                // reported as a successful null result rather than a failure, so
                                // resolve treats it as nothing to report.
                                if (exc.statusCode == 404) {
                                    callback.onSuccess(null);
                                } else {
                                    callback.onFailure();
                                }
                            }
                        });
            }
        });
    }

    public void resolve(final Beacon beacon, final BeaconCallback callback) {
        // Only packets with a secure UUID need a lookup. For any other beacon the callback is
        // never called.
        if (!SecureUuidChecker.isSecureUuid(beacon)) {
            return;
        }

        if (!isInitialized()) {
            Logger.alert("SecureBeaconRegion used without AppID and AppToken being set. See EstimoteSDK#initialize in order to resolve Secure UUID beacons");
            return;
        }

        resolver.get(beacon, new ExpiringCache.Callback<BeaconInfo>() {
            @Override
            public void onFailure() {
                /* NO-OP */
            }

            @Override
            public void onSuccess(BeaconInfo info) {
                if (info != null) {
                    // UUID, major and minor come from the cloud record. MAC address, measured
                    // power and RSSI stay those of the scanned packet.
                    Beacon resBeacon = new Beacon(info.uuid, beacon.getMacAddress(), info.major, info.minor, beacon.getMeasuredPower(), beacon.getRssi());
                    callback.onResult(resBeacon);
                }
            }
        });
    }

    protected boolean isInitialized() {
        return EstimoteCloudClient.isAuthenticated();
    }

    protected EstimoteCloudClient cloudManager() {
        return EstimoteCloudClient.getInstance();
    }

    public interface BeaconCallback {

        void onResult(Beacon beacon);
    }
}

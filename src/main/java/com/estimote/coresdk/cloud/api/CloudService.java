package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.b.b.a.a.a.l;
import com.estimote.coresdk.b.f.a.a_2;
import com.estimote.coresdk.b.f.a.d.i;
import com.estimote.coresdk.b.f.a.d.m;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.NearableInfo;

import java.util.List;

/**
 * EstimoteCloudClient builds implementations of these declarations twice, once per build, so both
 * share every method and header declared here.
 */
public interface CloudService {

    /**
     * Results arrive only through the callback, so every method here returns void and none blocks
     * on the return value.
     */
    void getBeacons(a_2<List<BeaconInfo>> callback);

    void getBeacon(@m(a="id", b=false) String id, a_2<BeaconInfo> callback);

    void getNearable(@m(a="identifier") String identifier, a_2<NearableInfo> callback);

    @i(a="Content-type: application/json; charset=utf-8")
    void updateNearable(@m(a="identifier") String identifier, @com.estimote.coresdk.b.f.a.d.a NearableInfo nearableInfo, a_2<NearableInfo> callback);

    @i(a="Content-type: application/json; charset=utf-8")
    void uploadTelemetry(@com.estimote.coresdk.b.f.a.d.a l data, a_2<Void> callback);

    @i(a="Content-type: application/json; charset=utf-8")
    void uploadTelemetryBatch(@com.estimote.coresdk.b.f.a.d.a l data, a_2<Void> callback);

}

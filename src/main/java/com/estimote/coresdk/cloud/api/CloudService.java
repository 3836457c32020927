/*
 * Declares the cloud REST endpoints as a Retrofit 1 interface. Each method maps to one GET, PUT or
 * POST path, returns nothing, and hands the parsed JSON response, or the failure, to the Retrofit
 * Callback it receives.
 */
package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.NearableInfo;

import com.google.gson.JsonElement;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface CloudService {

    @GET("/beacons")
    void getBeacons(Callback<List<BeaconInfo>> callback);

    /**
     * With encode set to false, the id goes into the path as given, so separators such as the
     * colons built by the client are not percent-escaped.
     */
    @GET("/beacons/{id}")
    void getBeacon(@Path(value="id", encode=false) String id, Callback<BeaconInfo> callback);

    @GET("/nearables/{identifier}")
    void getNearable(@Path("identifier") String identifier, Callback<NearableInfo> callback);

    @Headers("Content-type: application/json; charset=utf-8")
    @PUT("/nearables/{identifier}")
    void updateNearable(@Path("identifier") String identifier, @Body NearableInfo nearableInfo, Callback<NearableInfo> callback);

    @Headers("Content-type: application/json; charset=utf-8")
    @POST("/telemetry")
    void uploadTelemetry(@Body JsonElement data, Callback<Void> callback);

    @Headers("Content-type: application/json; charset=utf-8")
    @POST("/telemetry/batch")
    void uploadTelemetryBatch(@Body JsonElement data, Callback<Void> callback);

}

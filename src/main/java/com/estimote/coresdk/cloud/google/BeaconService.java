/*
 * Retrofit declaration of the single beacon lookup that CloudClient sends to the proximity beacon
 * API.
 */
package com.estimote.coresdk.cloud.google;

import com.estimote.coresdk.cloud.google.model.BeaconsResponse;
import com.estimote.coresdk.cloud.google.model.ObservationRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface BeaconService {

  /**
   * The key goes as a query parameter; the void return with a Callback makes Retrofit run the call
   * asynchronously.
   */
  @POST("/beaconinfo:getforobserved")
  void resolveObservations(@Body ObservationRequest request,
                           @Query("key") String apiKey,
                           Callback<BeaconsResponse> callback);
}

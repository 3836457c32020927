/*
 * Lazily builds one shared Retrofit client for the Google proximity beacon endpoint and uses it to
 * resolve an Eddystone EID advertisement into registered beacon data. getInstance may only be
 * called after AppConfig holds both the SDK context and the Google API key, and the key is read
 * again on every lookup. The Gson from createGson writes BeaconType fields as their lowercase
 * value strings, and results reach the caller through the Retrofit callback.
 */
package com.estimote.coresdk.cloud.google;

import android.content.Context;

import com.estimote.coresdk.cloud.api.TypeAdapters;
import com.estimote.coresdk.cloud.google.model.AdvertisedId;
import com.estimote.coresdk.cloud.google.model.BeaconType;
import com.estimote.coresdk.cloud.google.model.BeaconsResponse;
import com.estimote.coresdk.cloud.google.model.ObservationRequest;
import com.estimote.coresdk.common.cache.Preconditions;
import com.estimote.coresdk.common.config.AppConfig;
import com.estimote.coresdk.recognition.packets.EddystoneAdvertisement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class CloudClient {

  /**
   * Volatile is what makes the double-checked locking in getInstance work: a thread that sees a
   * non-null instance also sees it fully built.
   */
  private static volatile CloudClient instance;

  private final BeaconService service;

  private CloudClient(Context context) {
    service = new RestAdapter.Builder()
        .setConverter(new GsonConverter(createGson()))
        .setRequestInterceptor(new RequestInterceptor() {
          @Override
          public void intercept(RequestFacade headers) {
            // Every request carries a JSON content-type header.
            headers.addHeader("Content-Type", "application/json; charset=utf-8");
          }
        })
        .setEndpoint("https://proximitybeacon.googleapis.com/v1beta1/")
        .build()
        .create(BeaconService.class);
  }

  public static CloudClient getInstance() {
    // Both checks run on every call, before the instance check, not only on first creation.
    Preconditions.checkNotNull(AppConfig.getContext(),
        "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");
    Preconditions.checkNotNull(AppConfig.getAppKey(),
        "You need to initialize Google API Key first. EstimoteSDK.setGoogleApiKey(key)");

    if (instance == null) {
      synchronized (CloudClient.class) {
        if (instance == null) {
          instance = new CloudClient(AppConfig.getContext());
        }
      }
    }
    return instance;
  }

  public static Gson createGson() {
    // Only BeaconType gets a custom adapter; HTML escaping is off so characters like "=" or "<" in
    // strings are sent literally.
    return new GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(BeaconType.class, new TypeAdapters.BeaconTypeAdapter())
        .create();
  }

  public void lookupEddystoneEid(EddystoneAdvertisement eddystone,
                                 Callback<BeaconsResponse> callback) {
    ObservationRequest request = new ObservationRequest();
    request.observations = new ArrayList<>();

    ObservationRequest.Observation observation = new ObservationRequest.Observation();
    observation.advertisedId = new AdvertisedId();
    // The EID bytes are sent as hex text in the "id" field, tagged with the EDDYSTONE_EID type.
    observation.advertisedId.instanceId = eddystone.eid.toHexString();
    observation.advertisedId.type = BeaconType.EDDYSTONE_EID;
    request.observations.add(observation);

    // The wildcard asks for attachments of every namespaced type.
    request.namespacedTypes = "*";

    service.resolveObservations(request, AppConfig.getAppKey(), callback);
  }

}

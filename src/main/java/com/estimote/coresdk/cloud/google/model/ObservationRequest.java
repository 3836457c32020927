/*
 * Request body listing observed advertised ids plus the namespaced types of attachments to return.
 */
package com.estimote.coresdk.cloud.google.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ObservationRequest {

  @SerializedName("observations")
  public List<Observation> observations;

  @SerializedName("namespacedTypes")
  public String namespacedTypes;

  public static class Observation {

    @SerializedName("advertisedId")
    public AdvertisedId advertisedId;

  }

}

/*
 * One advertised identifier: its beacon type and its id string.
 */
package com.estimote.coresdk.cloud.google.model;

import com.google.gson.annotations.SerializedName;

public class AdvertisedId {

  @SerializedName("type")
  public BeaconType type;

  @SerializedName("id")
  public String instanceId;

}

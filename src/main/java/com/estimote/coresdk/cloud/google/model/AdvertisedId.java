package com.estimote.coresdk.cloud.google.model;

import com.estimote.coresdk.b.b.a.a.a.a.c;

public class AdvertisedId {

  @c(a = "type")
  public BeaconType type;

  /**
   * Serialized as "id" in JSON; holds the advertised identifier string.
   */
  @c(a = "id")
  public String instanceId;

}

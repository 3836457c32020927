package com.estimote.coresdk.cloud.google.model;

import com.estimote.coresdk.b.b.a.a.a.a.c;

import java.util.List;

public class ObservationRequest {

  @c(a = "observations")
  public List<Observation> observations;

  /**
   * Filter for which attachments come back; CloudClient sends "*" for all.
   */
  @c(a = "namespacedTypes")
  public String namespacedTypes;

  public static class Observation {

    @c(a = "advertisedId")
    public AdvertisedId advertisedId;

  }

}

package com.estimote.coresdk.cloud.google.model;

import com.estimote.coresdk.b.b.a.a.a.a.c;

import java.util.List;

public class BeaconsResponse {

  /**
   * Annotation names must match the service's JSON keys exactly.
   */
  @c(a = "beacons")
  public List<Beacon> beacons;

  public static class Beacon {

    @c(a = "beaconName")
    public String beaconName;

    @c(a = "description")
    public String description;

    /**
     * Each attachment keeps its namespaced type and data as raw strings.
     */
    @c(a = "attachments")
    public List<Attachment> attachments;

  }

  public static class Attachment {

    @c(a = "namespacedType")
    public String namespacedType;

    @c(a = "data")
    public String data;

  }

}

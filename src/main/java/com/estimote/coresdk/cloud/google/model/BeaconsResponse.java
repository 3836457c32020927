/*
 * Response body of a lookup: matched beacons, each with a name, a description and attachments
 * holding a namespaced type and a data string.
 */
package com.estimote.coresdk.cloud.google.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BeaconsResponse {

  @SerializedName("beacons")
  public List<Beacon> beacons;

  public static class Beacon {

    @SerializedName("beaconName")
    public String beaconName;

    @SerializedName("description")
    public String description;

    @SerializedName("attachments")
    public List<Attachment> attachments;

  }

  public static class Attachment {

    @SerializedName("namespacedType")
    public String namespacedType;

    @SerializedName("data")
    public String data;

  }

}

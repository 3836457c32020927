/*
 * Beacon types known to the proximity API, each carrying the lowercase string used in JSON;
 * toString returns that string and fromValue reverses it.
 */
package com.estimote.coresdk.cloud.google.model;

import com.estimote.coresdk.common.cache.Preconditions;

public enum BeaconType {

  TYPE_UNSPECIFIED("type_unspecified"),

  EDDYSTONE("eddystone"),

  IBEACON("ibeacon"),

  ALTBEACON("altbeacon"),

  EDDYSTONE_EID("eddystone_eid");

  public final String value;

  BeaconType(String value) {
    this.value = value;
  }

  /**
   * Returns the type with the given value, or {@link #TYPE_UNSPECIFIED} when none matches.
   */
  public static BeaconType fromValue(String typeString) {
    // A null string fails this precondition, while a non-null unknown string falls through to
    // TYPE_UNSPECIFIED.
    Preconditions.checkNotNull(typeString, "typeString == null");
    for (BeaconType type : BeaconType.values()) {
      if (typeString.equals(type.value)) {
        return type;
      }
    }
    return TYPE_UNSPECIFIED;
  }

  @Override
  public String toString() {
    return value;
  }
}

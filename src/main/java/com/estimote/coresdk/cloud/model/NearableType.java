/*
 * Kinds of object a nearable can be attached to, used as the status value in cloud records.
 */
package com.estimote.coresdk.cloud.model;

/**
 * What a nearable is attached to, its status in the cloud.
 */
public enum NearableType {
    ALL,
    DOG,
    CAR,
    FRIDGE,
    BAG,
    BIKE,
    CHAIR,
    BED,
    DOOR,
    SHOE,
    GENERIC,
    UNKNOWN
}

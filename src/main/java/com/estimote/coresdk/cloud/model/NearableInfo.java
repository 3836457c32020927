/*
 * A mutable cloud record of a nearable: its identifier, its colour as state and its attachment
 * kind as status.
 */
package com.estimote.coresdk.cloud.model;

/**
 * A nearable as the cloud knows it. The flags are sent only when set.
 */
public class NearableInfo {

    public String identifier;
    public Boolean primaryFlag;
    public Boolean secondaryFlag;
    public Color state;
    public NearableType status;
}

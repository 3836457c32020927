/*
 * Pairs an ephemeral id string with the registered beacon found for it. The one-argument
 * constructor leaves beacon null, which means no match was found.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.cloud.google.model.BeaconsResponse;

/**
 * An ephemeral id, with the beacon it was registered for when the lookup found one.
 */
public class EddystoneEID {

    public final String ephemeralId;
    public final BeaconsResponse.Beacon beacon;

    public EddystoneEID(String ephemeralId) {
        this(ephemeralId, null);
    }

    public EddystoneEID(String ephemeralId, BeaconsResponse.Beacon beacon) {
        this.ephemeralId = ephemeralId;
        this.beacon = beacon;
    }
}

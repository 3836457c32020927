/*
 * Names a Mirror region by identifier, the key under which monitors and rangers store it.
 */
package com.estimote.coresdk.observation.region.mirror;

/**
 * A region of Mirror displays.
 */
public class MirrorRegion {

    private final String identifier;

    public MirrorRegion(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}

package com.renbevik.dhvac.unosense.beacon;

/**
 * Callback that receives a beacon UUID string.
 */
public interface BeaconUuidListener {
    /**
     * A value meant for UnoBeaconService.startMonitoring must parse with UUID.fromString.
     */
    void onUuid(String uuid);
}

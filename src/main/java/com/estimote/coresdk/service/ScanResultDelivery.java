/*
 * Receives packet lists, with one method for each packet kind. ScanService implements it and
 * passes itself to the region dispatcher, and each of its versions of these methods is empty.
 */
package com.estimote.coresdk.service;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;

import java.util.List;

/**
 * Receives, once per scan cycle, the packets of each enabled packet type.
 */
public interface ScanResultDelivery {

    void deliverConfigurableDevices(List<ConfigurableDevice> devices);

    void deliverEddystones(List<Eddystone> eddystones);

    void deliverLocations(List<EstimoteLocation> locations);

    void deliverTelemetry(List<EstimoteTelemetry> telemetry);

    void deliverMirrors(List<Mirror> mirrors);

    void deliverNearables(List<Nearable> nearables);
}

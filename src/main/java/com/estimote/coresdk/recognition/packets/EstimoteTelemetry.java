/*
 * Holds telemetry values in public fields that are set one by one after construction. The boxed
 * fields, such as pressure, ambientLight, temperature and the battery values, stay null until some
 * frame supplies them. The key is the type plus deviceId, so one entry is kept per device.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.Duration;
import com.estimote.coresdk.recognition.utils.Vector;

import java.util.Date;

/**
 * The sensor readings of an Estimote beacon, assembled from its telemetry frames.
 */
public class EstimoteTelemetry implements Packet {

    public DeviceId deviceId;
    public int protocolVersion;
    public int rssi;
    public Date timestamp;
    public Vector acceleration;
    public Duration previousMotionStateDuration;
    public Duration currentMotionStateDuration;
    public boolean motionState;
    public boolean[] gpio;
    public boolean firmwareError;
    public boolean clockError;
    public Double pressure;
    public Vector magnetometer;
    public Double ambientLight;
    public Duration uptime;
    public Double temperature;
    public Short batteryVoltage;
    public Integer batteryLevel;

    @Override
    public String getUniqueKey() {
        // If deviceId is still null, the key ends in "null", and every such packet shares that one
        // key.
        return getType() + ":" + deviceId;
    }

    @Override
    public PacketType getType() {
        return PacketType.ESTIMOTE_TELEMETRY;
    }
}

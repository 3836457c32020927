/*
 * Takes the Estimote Telemetry packets from a scan snapshot, sorts them from strongest to weakest
 * RSSI and delivers them. When the list is non-empty and the cloud client reports that it is
 * authenticated, each packet is first converted into a cloud report and the whole batch is sent.
 * Delivery happens only after that upload call returns, and it uses the same sorted list.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.cloud.api.EstimoteCloudClient;
import com.estimote.coresdk.cloud.model.TelemetryReport;
import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.ScanResultDelivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple packet handler that delivers recent packets about Estimote Telemetry devices and, when
 * the cloud client is authenticated, sends them to the cloud.
 */
class EstimoteTelemetryHandler implements PacketHandler {
    private static final Comparator<EstimoteTelemetry> telemetryOrder = new Comparator<EstimoteTelemetry>() {
        @Override
        public int compare(EstimoteTelemetry lhs, EstimoteTelemetry rhs) {
            // A higher RSSI compares as smaller, which gives strongest-first order.
            if (rhs.rssi < lhs.rssi) {
                return -1;
            } else if (rhs.rssi == lhs.rssi) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    private final Map<String, EstimoteTelemetry> telemetryByKey = new HashMap<>();

    /**
     * Copies the packet's readings into a report. Boxed numbers are unboxed to float, and each
     * duration is converted to seconds through its own unit, so a current motion state lasting two
     * minutes becomes 120.
     */
    private TelemetryReport toCloudModel(EstimoteTelemetry telemetry) {
        TelemetryReport cloudValue = new TelemetryReport();
        cloudValue.deviceId = telemetry.deviceId;
        cloudValue.acceleration = telemetry.acceleration;
        cloudValue.temperature = telemetry.temperature.floatValue();
        cloudValue.magnetometer = telemetry.magnetometer;
        cloudValue.pressure = telemetry.pressure;
        cloudValue.ambientLight = telemetry.ambientLight.floatValue();
        cloudValue.motion = new TelemetryReport.Motion();
        cloudValue.motion.state = telemetry.motionState;
        cloudValue.motion.currentStateDurationSeconds =
                telemetry.currentMotionStateDuration.unit.toSeconds(telemetry.currentMotionStateDuration.value);
        cloudValue.motion.previousStateDurationSeconds =
                telemetry.previousMotionStateDuration.unit.toSeconds(telemetry.previousMotionStateDuration.value);
        cloudValue.uptimeSeconds = telemetry.uptime.unit.toSeconds(telemetry.uptime.value);
        cloudValue.errors = new TelemetryReport.Errors();
        cloudValue.errors.firmware = telemetry.firmwareError;
        cloudValue.errors.clock = telemetry.clockError;
        // Stamps the report with the time of conversion, not the time the packet was received.
        cloudValue.timestamp = System.currentTimeMillis();
        cloudValue.batteryVoltage = telemetry.batteryVoltage.floatValue();

        return cloudValue;

    }

    @Override
    public void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery) {
        delivery.deliverTelemetry(collectTelemetry(snapshot));
    }

    private List<EstimoteTelemetry> collectTelemetry(PacketSnapshot snapshot) {
        List<EstimoteTelemetry> telemetry = snapshot.getPackets(PacketType.ESTIMOTE_TELEMETRY);
        Collections.sort(telemetry, telemetryOrder);

        // An empty list sends no batch. Without authentication nothing is converted or sent, but
        // the packets are still delivered.
        if (!telemetry.isEmpty() && EstimoteCloudClient.isAuthenticated()) {
            List<TelemetryReport> cloudModels = new ArrayList<>();
            for (EstimoteTelemetry estimoteTelemetry : telemetry) {
                cloudModels.add(toCloudModel(estimoteTelemetry));
            }
            // A single sendTelemetry call per snapshot carries every report, in the same
            // strongest-first order.
            EstimoteCloudClient.getInstance().sendTelemetry(cloudModels);
        }

        return telemetry;
    }
}

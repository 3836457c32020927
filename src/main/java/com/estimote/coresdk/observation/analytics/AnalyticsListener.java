/*
 * Callback contract for reporting observed beacons to analytics, either one beacon with its scan
 * proximity or a batch of beacons that share one cloud event type.
 */
package com.estimote.coresdk.observation.analytics;

import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.observation.proximity.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.Collection;

public interface AnalyticsListener {
  // record single beacon event
  void recordBeacon(Beacon packet, Proximity proximity);

  // record batch of beacons
  void recordBeacons(Collection<Beacon> packets, EventType proximity);
}

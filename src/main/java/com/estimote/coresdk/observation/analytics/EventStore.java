/*
 * Persistence contract for pending analytics events: count them, read up to a limit, delete by
 * timestamp, append.
 */
package com.estimote.coresdk.observation.analytics;

import com.estimote.coresdk.cloud.model.AnalyticsEvent;

import java.util.List;

public interface EventStore {
  int countEvents();
  List<AnalyticsEvent> getEvents(int limit);
  void deleteEventsBefore(long timestamp);
  void addEvent(AnalyticsEvent event);

}

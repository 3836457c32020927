/*
 * Holds one list of stored analytics events for upload; the last element's timestamp marks the
 * newest event sent, so the list must be non-empty.
 */
package com.estimote.coresdk.observation.analytics;

import com.estimote.coresdk.cloud.model.AnalyticsEvent;

import java.util.List;

class EventBatch {

  private final List<AnalyticsEvent> events;

  public EventBatch(List<AnalyticsEvent> events) {
    this.events = events;
  }

  long getLastTimestamp() {
    return events.get(events.size() - 1).timestamp;
  }

  public List<AnalyticsEvent> getEvents() {
    return events;
  }
}

package com.estimote.coresdk.observation.analytics;

import android.content.Context;

/**
 * Provider for an instance of AnalyticsListener
 */
public class AnalyticsProvider {
  /**
   * Creates a new AnalyticsListener
   *
   * @param appContext Context
   * @return Instance of AnalyticsListener
   */
  public AnalyticsListener create(Context appContext) {
    // Every call returns the shared tracker, so the context only matters on the first call.
    return AnalyticsTracker.getInstance(appContext);
  }
}

/*
 * Filters observed beacons against the account's owned beacons, turns matching ones into
 * timestamped analytics events and uploads them in batches through the cloud client. The
 * owned-beacon set is loaded lazily: the first tracked beacon triggers syncOwnedDevices, and
 * beacons are ignored until that request succeeds. Each accepted event goes into the EventStore,
 * and once it holds at least batchSize events and no upload is pending, the oldest batch is sent.
 * pendingSends and lastSentTimestamp are shared between sendBatch and the upload callbacks.
 */
package com.estimote.coresdk.observation.analytics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.estimote.coresdk.cloud.api.EstimoteCloudClient;
import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.model.AnalyticsEvent;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.common.config.AppConfig;
import com.estimote.coresdk.common.exception.ApiException;
import com.estimote.coresdk.common.requirements.RequirementsChecker;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.common.cache.Preconditions;
import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.observation.proximity.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.SecureUuidChecker;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AnalyticsTracker records proximity events for the beacons owned in the cloud account
 * and uploads them to the cloud in batches.
 *
 * The list of owned beacons is fetched with syncOwnedDevices(). Events are stored locally
 * and a batch is sent once the number of stored events reaches the batch size.
 */
class AnalyticsTracker implements AnalyticsListener {
  /**
   * Process-wide instance, volatile so the double-checked locking in getInstance publishes a fully
   * built tracker.
   */
  private static volatile AnalyticsTracker instance;

  private final EstimoteCloudClient cloudApi;
  private final Clock clock;
  private final String deviceId;
  private final LocationManager locationManager;
  private final Criteria locationCriteria;
  private Context appContext;
  private EventStore eventStore;
  private Set<Beacon> knownBeacons;
  /**
   * Number of uploads in flight; trackBeacon starts a new batch only when it is 0.
   */
  private AtomicInteger pendingSends;
  private int batchSize = 100;
  private boolean fetchingOwnedDevices;

  /**
   * Timestamp of the newest event in the last batch sent; on success, stored events up to and
   * including it are deleted.
   */
  long lastSentTimestamp;

  static AnalyticsTracker getInstance(Context appContext) {
    if (instance == null) {
      synchronized (AnalyticsTracker.class) {
        if (instance == null) {
          // Built once from the application context, so later calls ignore their context argument
          // and the singleton holds no Activity.
          instance = new AnalyticsTracker(
              appContext.getApplicationContext(),
              EstimoteCloudClient.getInstance(),
              new SqliteEventStore(appContext.getApplicationContext()),
              new Clock()
          );
        }
      }
    }
    return instance;
  }

  AnalyticsTracker(final Context appContext, EstimoteCloudClient cloudApi, EventStore eventStore, Clock clock) {
    this.appContext = appContext;
    this.deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    this.pendingSends = new AtomicInteger(0);
    this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    this.locationCriteria = new Criteria();
    this.locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
    this.eventStore = eventStore;
    this.cloudApi = cloudApi;
    this.clock = clock;
  }

  private AnalyticsEvent buildEvent(Beacon packet, EventType proximity) {
    AnalyticsEvent e = new AnalyticsEvent();
    e.timestamp = clock.now();
    // foreground is whatever RequirementsChecker.isInForeground reports at the moment the event is
    // built.
    e.foreground = hasLocationPermission(appContext);
    // region is built from UUID, major and minor
    e.region = packet.getProximityUUID() + ":" + packet.getMajor() + ":" + packet.getMinor();
    e.location = currentLocation();
    e.deviceId = deviceId;
    e.eventType = proximity;
    return e;
  }

  private boolean hasLocationPermission(Context applicationContext) {
    return RequirementsChecker.isInForeground(applicationContext);
  }

  private AnalyticsEvent.Latlon currentLocation() {
    // Returns null when scanning is disabled, no enabled provider exists or the provider has no
    // cached fix; no new fix is requested.
    if (AppConfig.isScanningEnabled()
        && locationManager != null) {
      String bestProvider = locationManager.getBestProvider(locationCriteria, true);
      if (bestProvider != null) {
        final Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location != null) {
          return new AnalyticsEvent.Latlon(location.getLatitude(), location.getLongitude());
        }
      }
    }
    return null;
  }

  private void sendBatch() {
    // Incremented before the upload starts so trackBeacon starts no second batch while this one is
    // in flight.
    pendingSends.incrementAndGet();
    // Non-empty because sendBatch is only called once the store holds at least batchSize events,
    // so getLastTimestamp has an element to read.
    final EventBatch batch = nextBatch();
    lastSentTimestamp = batch.getLastTimestamp();
    cloudApi.uploadEvents(batch.getEvents(), new Callback<Void>() {
      @Override
      public void onFailure(ApiException error) {
        // On failure the events stay stored and are sent again in the next batch once the counter
        // is back to 0.
        onBatchSent();
      }

      @Override
      public void onSuccess(Void result) {
        onEventsSent(batch.getEvents());
      }
    });
  }

  private EventBatch nextBatch() {
    return new EventBatch(eventStore.getEvents(getBatchSize()));
  }

  private int getBatchSize() {
    return batchSize;
  }

  public EventType toCloudProximity(Proximity proximity) {
    switch (proximity) {
      case IMMEDIATE:
        return EventType.IMMEDIATE;
      case NEAR:
        return EventType.NEAR;
      case FAR:
        return EventType.FAR;
      default:
        // UNKNOWN and any other value map to EventType.UNKNOWN; a null proximity throws at the
        // switch, before trackBeacon's own null check.
        return EventType.UNKNOWN;
    }
  }

  void onBatchSent() {
    pendingSends.decrementAndGet();
  }

  public void syncOwnedDevices(final Callback<Void> callback) {
    // Returns without calling the callback, here and while a request is already running, so
    // callers cannot rely on it firing.
    if (!AppConfig.isCloudEnabled() || !AppConfig.isLoggingEnabled()) {
      // don't do anything if logging is not required
      return;
    }

    if (fetchingOwnedDevices) {
      // don't launch multiple requests at the same time.
      return;
    }

    fetchingOwnedDevices = true;

    cloudApi.getBeacons(new Callback<List<BeaconInfo>>() {
      @Override
      public void onFailure(ApiException error) {
        // knownBeacons is left untouched, so a failed first sync keeps it null and the next
        // tracked beacon retries the request.
        fetchingOwnedDevices = false;
        Logger.error("Unable to obtain owned devices for Analytics", error);

        if (callback != null) {
          callback.onFailure(error);
        }
      }

      @Override
      public void onSuccess(List<BeaconInfo> beaconInfo) {
        // A fresh set replaces the old one on each success, built from UUID, MAC address, major
        // and minor with the last two constructor arguments 0.
        knownBeacons = Collections.synchronizedSet(new HashSet<Beacon>());
        for (BeaconInfo ownedBeacon : beaconInfo) {
          Beacon beacon = new Beacon(
                  ownedBeacon.uuid,
                  ownedBeacon.macAddress,
                  ownedBeacon.major,
                  ownedBeacon.minor,
                  0,
                  0
          );
          knownBeacons.add(beacon);
        }
        fetchingOwnedDevices = false;
        if (callback != null) {
          callback.onSuccess(null);
        }
      }
    });
  }

  /**
   * Stores an event for the beacon if it is one of the owned beacons and sends a batch
   * once enough events are stored.
   * @param beacon observed beacon
   * @param proximity proximity of the beacon
   */
  public void trackBeacon(Beacon beacon, EventType proximity) {
    Preconditions.checkNotNull(beacon);
    Preconditions.checkNotNull(proximity);

    if (fetchingOwnedDevices) {
      // do not do anything if we are fetching the devices
      return;
    }

    // The triggering event is not stored; only beacons seen after a successful sync are recorded.
    if (knownBeacons == null) {
      // optimistically send off the requests to find out which devices we own.
      this.flush();
      return;
    }

    if (!knownBeacons.contains(beacon)) {
      // don't do anything if it is not our beacon
      return;
    }

    if (beacon.getProximityUUID().equals(SecureUuidChecker.SECURE_UUID)){
      // no events are recorded for beacons with the secure UUID
      return;
    }

    eventStore.addEvent(buildEvent(beacon, proximity));
    // E.g. with batchSize 100, the 100th stored event starts an upload of the 100 oldest events;
    // later events just accumulate until that upload finishes.
    if (pendingSends.get() == 0 && eventStore.countEvents() >= getBatchSize()) {
      sendBatch();
    }
  }

  @Override
  public void recordBeacon(Beacon listener, Proximity proximity) {
    this.trackBeacon(listener, this.toCloudProximity(proximity));
  }

  @Override
  public void recordBeacons(Collection<Beacon> packets, EventType proximity) {
    Preconditions.checkNotNull(packets);

    for (final Beacon packet : packets) {
      this.trackBeacon(packet, proximity);
    }
  }

  void onEventsSent(final List<AnalyticsEvent> sentEvents) {
    // Deletes by the shared lastSentTimestamp, which the pendingSends check keeps from being
    // overwritten by another batch while this one is in flight.
    eventStore.deleteEventsBefore(lastSentTimestamp);
    Logger.debug("Sent " + sentEvents.size() + " events for analytics.");
    pendingSends.decrementAndGet();
  }

  /**
   *  Sync owned devices
   */
  public void flush() {
    // Only reloads the owned-beacon list; it does not upload stored events.
    this.syncOwnedDevices(null);
  }
}

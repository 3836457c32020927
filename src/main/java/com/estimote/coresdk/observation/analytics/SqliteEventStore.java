/*
 * Keeps pending analytics events in a single SQLite table so they persist until uploaded. Events
 * are written from AnalyticsEvent fields, read back oldest first by timestamp, and deleted by a
 * timestamp cutoff once a batch is acknowledged. The table is capped at maxEvents rows by dropping
 * the oldest timestamp before inserting. Each method obtains the database through the helper on
 * every call and closes its cursors before returning.
 */
package com.estimote.coresdk.observation.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.estimote.coresdk.cloud.model.AnalyticsEvent;
import com.estimote.coresdk.cloud.model.EventType;

import java.util.ArrayList;
import java.util.List;

class SqliteEventStore implements EventStore {

  /**
   * Row cap checked in addEvent; with 1000 rows stored, the next insert first removes the oldest.
   */
  private int maxEvents = 1000;

  private class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
      super(context, "ESTIMOTE_ANALYTICS.db", null, 1);
    }

    public void onCreate(final SQLiteDatabase database) {
      database.execSQL("CREATE TABLE events" +
          " (deviceId text, event_type text, foreground integer, latitude real, longitude real, region text, timestamp integer)");
    }

    /**
     * Any schema version change discards stored events and recreates the empty table.
     */
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
      database.execSQL("DROP TABLE IF EXISTS events");
      onCreate(database);
    }
  }

  private final SqliteEventStore.DatabaseHelper dbHelper;

  SqliteEventStore(Context appContext) {
    this.dbHelper = new SqliteEventStore.DatabaseHelper(appContext);
  }

  private AnalyticsEvent cursorToEvent(Cursor currentCursorRow) {
    AnalyticsEvent newEvent = new AnalyticsEvent();
    newEvent.deviceId = currentCursorRow.getString(currentCursorRow.getColumnIndex("deviceId"));
    newEvent.eventType = EventType.fromValue(currentCursorRow.getString(currentCursorRow.getColumnIndex("event_type")));
    // Foreground is stored as integer 1 or 0, so any other stored value reads back as false.
    newEvent.foreground = currentCursorRow.getInt(currentCursorRow.getColumnIndex("foreground")) == 1;
    newEvent.region = currentCursorRow.getString(currentCursorRow.getColumnIndex("region"));
    newEvent.location = hasLocation(currentCursorRow) ? new AnalyticsEvent.Latlon(currentCursorRow.getDouble(currentCursorRow.getColumnIndex("latitude")),
        currentCursorRow.getDouble(currentCursorRow.getColumnIndex("longitude"))) : null;
    newEvent.timestamp = currentCursorRow.getLong(currentCursorRow.getColumnIndex("timestamp"));
    return newEvent;
  }

  /**
   * Ascending timestamp order makes getEvents return the oldest events first and lets addEvent
   * target the oldest row.
   */
  private String buildSelectQuery(int count, String columnQuery) {
    return "select "+columnQuery+" from events" +
        " order by timestamp asc" +
        " limit " + count;
  }

  private ContentValues toContentValues(AnalyticsEvent event) {
    ContentValues cv = new ContentValues();
    cv.put("deviceId", event.deviceId);
    cv.put("event_type", event.eventType.value );
    cv.put("foreground", event.foreground ? 1 : 0);
    cv.put("region", event.region);
    // A missing location is stored as null in both coordinate columns, which hasLocation later
    // detects.
    cv.put("latitude", event.location != null ? event.location.latitude : null);
    cv.put("longitude", event.location != null ? event.location.longitude : null);
    cv.put("timestamp", event.timestamp);
    return cv;
  }

  private boolean hasLocation(Cursor currentCursorRow) {
    return !currentCursorRow.isNull(currentCursorRow.getColumnIndex("latitude"))
        ||
    !currentCursorRow.isNull(currentCursorRow.getColumnIndex("longitude")) ;
  }

  @Override
  public int countEvents() {
    final Cursor c = this.dbHelper.getReadableDatabase().rawQuery("select count(*) from events", null);
    // count(*) always yields exactly one row, so the single moveToNext is enough.
    c.moveToNext();
    int count = c.getInt(0);
    c.close();
    return count;
  }

  @Override
  public List<AnalyticsEvent> getEvents(int count){
    List<AnalyticsEvent> result = new ArrayList<>();

    final Cursor nextEvents = this.dbHelper.getReadableDatabase().rawQuery(buildSelectQuery(count, "*"), null);
    while (nextEvents.moveToNext()) {
      result.add(cursorToEvent(nextEvents));
    }
    nextEvents.close();

    return result;
  }

  @Override
  public void deleteEventsBefore(long timestamp){
    // Rows stamped exactly at the cutoff are deleted too, e.g. cutoff 500 removes rows stamped
    // 500.
    this.dbHelper.getWritableDatabase().delete("events", "timestamp <= ?", new String[] {String.valueOf(timestamp)});
  }

  @Override
  public void addEvent(AnalyticsEvent event) {
    if (countEvents() + 1 > maxEvents) {
      // Deletes every row sharing the smallest timestamp, so several rows go at once when they
      // tie.
      this.dbHelper.getWritableDatabase().delete("events",
          "timestamp in (" + buildSelectQuery(1, "timestamp") + ")", null);
    }

    this.dbHelper.getWritableDatabase().insert("events", null, toContentValues(event));
  }
}

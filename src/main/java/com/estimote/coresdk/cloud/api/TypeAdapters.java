/*
 * Gson adapters that turn cloud model values into JSON strings or numbers and back. Each nested
 * class both serializes and deserializes one type, and is used by registering it on a GsonBuilder,
 * as CloudClient does for BeaconType. Several enum adapters hold a pair of immutable maps built in
 * a static initializer, with the reverse map inverted from the forward one so that writing and
 * reading use the same names. Unrecognized input is handled differently per adapter: some return a
 * default constant, BroadcastingSchemeAdapter throws, and DateAdapter wraps the parse error.
 * DateAdapter shares one formatter across threads under a lock.
 */
package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.cloud.google.model.BeaconType;
import com.estimote.coresdk.cloud.model.BeaconProtocol;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.Level;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.SleepMode;
import com.estimote.coresdk.cloud.model.TextCode;
import com.estimote.coresdk.cloud.model.TextName;
import com.estimote.coresdk.cloud.model.TextValue;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * JSON serializers and deserializers for cloud model types.
 */
public class TypeAdapters {

  /**
   * BeaconType is written as its toString, which is its lowercase value field, and read back
   * through fromValue, so an unknown string becomes TYPE_UNSPECIFIED rather than an error.
   */
  public static class BeaconTypeAdapter implements JsonDeserializer<BeaconType>, JsonSerializer<BeaconType> {
    public JsonElement serialize(BeaconType src,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }

    public BeaconType deserialize(JsonElement json,
                                     Type typeOfT,
                                     JsonDeserializationContext context) {
      return BeaconType.fromValue(json.getAsString());
    }

  }

  /**
   * Maps wire names to Color constants in both directions; reading ignores case and turns unknown
   * names into UNKNOWN.
   */
  public static class ColorAdapter implements JsonDeserializer<Color>, JsonSerializer<Color> {

    /**
     * Keyed by lowercase wire name; both maps are fixed once the class is initialized.
     */
    static final Map<String, Color> fromNameMap;
    static final Map<Color, String> toNameMap;

    static {
      Map<String, Color> fromName = new HashMap<>();
      fromName.put("mint", Color.MINT_COCKTAIL);
      fromName.put("blueberry", Color.BLUEBERRY_PIE);
      fromName.put("ice", Color.ICY_MARSHMALLOW);
      fromName.put("beetroot", Color.SWEET_BEETROOT);
      fromName.put("lemon", Color.LEMON_TART);
      fromName.put("candy", Color.CANDY_FLOSS);
      fromName.put("vanilla", Color.VANILLA_JELLO);
      fromName.put("liquorice", Color.LIQUORICE_SWIRL);
      fromName.put("white", Color.WHITE);
      fromName.put("transparent", Color.TRANSPARENT);
      fromName.put("unknown", Color.UNKNOWN);

      // Inverting fromName means a name added once above works both ways; this holds only because
      // no constant is listed under two names.
      Map<Color, String> toName = new HashMap<>();
      for (String key : fromName.keySet()) {
        toName.put(fromName.get(key), key);
      }

      fromNameMap = Collections.unmodifiableMap(fromName);
      toNameMap = Collections.unmodifiableMap(toName);
    }

    public JsonElement serialize(Color src, Type typeOfSrc, JsonSerializationContext context) {
      // The name comes from the reverse map, so only constants put into fromName have a wire name.
      return new JsonPrimitive(toNameMap.get(src));
    }

    public Color deserialize(JsonElement json, Type typeOfT,
                                                      JsonDeserializationContext context) {
      // The input is lowercased before lookup, so "Mint" and "MINT" both give MINT_COCKTAIL; text
      // such as "red" gives UNKNOWN instead of failing.
      if (fromNameMap.containsKey(json.getAsString().toLowerCase())) {
        return fromNameMap.get(json.getAsString().toLowerCase());
      } else {
        return Color.UNKNOWN;
      }
    }

  }

  /**
   * Converts dates to and from one fixed UTC text form; a parse error is rethrown as
   * JsonParseException so Gson reports it like other malformed JSON.
   */
  public static class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

    /**
     * The pattern requires milliseconds and a literal trailing Z; text without the ".SSS" part
     * fails to parse. The Z marks UTC, so the formatter works in UTC; it is shared, and
     * SimpleDateFormat is not thread-safe, so each use holds its lock.
     */
    private static final DateFormat FORMATTER =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

    static {
      FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
      synchronized (FORMATTER) {
        return new JsonPrimitive(FORMATTER.format(src));
      }
    }

    public Date deserialize(JsonElement json, Type typeOfT,
                             JsonDeserializationContext context) {
      try {
        synchronized (FORMATTER) {
          return FORMATTER.parse(json.getAsString());
        }
      } catch (ParseException e) {
        throw new JsonParseException(e);
      }
    }

  }

  /**
   * DeviceId round-trips through its own asString and fromString forms; this adapter adds no
   * checks of its own.
   */
  public static class DeviceIdAdapter implements JsonDeserializer<DeviceId>, JsonSerializer<DeviceId> {

    public JsonElement serialize(DeviceId src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.asString());
    }

    public DeviceId deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) {
      return DeviceId.fromString(json.getAsString());
    }

  }

  /**
   * Same round trip as DeviceIdAdapter, through MacAddress's asString and fromString.
   */
  public static class MacAddressAdapter implements JsonDeserializer<MacAddress>, JsonSerializer<MacAddress> {

    public JsonElement serialize(MacAddress src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.asString());
    }

    public MacAddress deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) {
      return MacAddress.fromString(json.getAsString());
    }

  }

  /**
   * Maps wire names to NearableType constants; unlike ColorAdapter the lookup is case-sensitive,
   * so "dog" gives DOG but "Dog" gives UNKNOWN.
   */
  public static class IconAdapter implements JsonDeserializer<NearableType>, JsonSerializer<NearableType> {

    static final Map<String, NearableType> fromNameMap;
    static final Map<NearableType, String> toNameMap;

    static {
      Map<String, NearableType> fromName = new HashMap<>();
      fromName.put("all", NearableType.ALL);
      fromName.put("dog", NearableType.DOG);
      fromName.put("car", NearableType.CAR);
      fromName.put("fridge", NearableType.FRIDGE);
      fromName.put("bag", NearableType.BAG);
      fromName.put("bike", NearableType.BIKE);
      fromName.put("chair", NearableType.CHAIR);
      fromName.put("bed", NearableType.BED);
      fromName.put("door", NearableType.DOOR);
      fromName.put("shoe", NearableType.SHOE);
      fromName.put("generic", NearableType.GENERIC);
      fromName.put("unknown", NearableType.UNKNOWN);

      // Inverted from fromName in the same way as in ColorAdapter, so each listed constant has
      // exactly one name.
      Map<NearableType, String> toName = new HashMap<>();
      for (String key : fromName.keySet()) {
        toName.put(fromName.get(key), key);
      }

      fromNameMap = Collections.unmodifiableMap(fromName);
      toNameMap = Collections.unmodifiableMap(toName);
    }

    public JsonElement serialize(NearableType src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(toNameMap.get(src));
    }

    public NearableType deserialize(JsonElement json, Type typeOfT,
                                                      JsonDeserializationContext context) {
      if (fromNameMap.containsKey(json.getAsString())) {
        return fromNameMap.get(json.getAsString());
      } else {
        return NearableType.UNKNOWN;
      }
    }

  }

  /**
   * Maps namespace names to BeaconProtocol; an unrecognized name falls back to ESTIMOTE_DEFAULT,
   * so reading never fails on an unfamiliar value.
   */
  public static class NamespaceAdapter implements JsonDeserializer<BeaconProtocol>, JsonSerializer<BeaconProtocol> {

    static final Map<String, BeaconProtocol> fromNameMap;
    static final Map<BeaconProtocol, String> toNameMap;

    static {
      Map<String, BeaconProtocol> fromName = new HashMap<>();
      fromName.put("estimote", BeaconProtocol.ESTIMOTE_DEFAULT);
      fromName.put("eddystone_uid", BeaconProtocol.EDDYSTONE_UID);
      fromName.put("eddystone_url", BeaconProtocol.EDDYSTONE_URL);

      Map<BeaconProtocol, String> toName = new HashMap<>();
      for (String key : fromName.keySet()) {
        toName.put(fromName.get(key), key);
      }

      fromNameMap = Collections.unmodifiableMap(fromName);
      toNameMap = Collections.unmodifiableMap(toName);
    }

    public JsonElement serialize(BeaconProtocol src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(toNameMap.get(src));
    }

    public BeaconProtocol deserialize(JsonElement json, Type typeOfT,
                                                      JsonDeserializationContext context) {
      if (fromNameMap.containsKey(json.getAsString())) {
        return fromNameMap.get(json.getAsString());
      } else {
        // For example "eddystone_eid", which is not listed, reads as ESTIMOTE_DEFAULT, as does
        // "Estimote" because matching is case-sensitive.
        return BeaconProtocol.ESTIMOTE_DEFAULT;
      }
    }

  }

  /**
   * The keys are each constant's own value field, so the string written and the string accepted
   * are the same by construction.
   */
  public static class BroadcastingSchemeAdapter implements JsonDeserializer<BroadcastingScheme>, JsonSerializer<BroadcastingScheme> {

    static final Map<String, BroadcastingScheme> fromNameMap;
    static final Map<BroadcastingScheme, String> toNameMap;

    static {
      Map<String, BroadcastingScheme> fromName = new HashMap<>();
      fromName.put(BroadcastingScheme.NEARABLE.value, BroadcastingScheme.NEARABLE);
      fromName.put(BroadcastingScheme.IBEACON.value, BroadcastingScheme.IBEACON);
      fromName.put(BroadcastingScheme.EDDYSTONE_URL.value, BroadcastingScheme.EDDYSTONE_URL);

      Map<BroadcastingScheme, String> toName = new HashMap<>();
      for (String key : fromName.keySet()) {
        toName.put(fromName.get(key), key);
      }

      fromNameMap = Collections.unmodifiableMap(fromName);
      toNameMap = Collections.unmodifiableMap(toName);
    }

    public JsonElement serialize(BroadcastingScheme src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(toNameMap.get(src));
    }

    public BroadcastingScheme deserialize(JsonElement json, Type typeOfT,
                                                      JsonDeserializationContext context) {
      if (fromNameMap.containsKey(json.getAsString())) {
        return fromNameMap.get(json.getAsString());
      } else {
        // Unlike the other enum adapters here, an unrecognized scheme aborts parsing of the
        // enclosing JSON.
        throw new JsonParseException("Unknown broadcasting scheme.");
      }
    }

  }

  /**
   * Writes SleepMode as readable phrases and reads them back ignoring case.
   */
  public static class SleepModeAdapter implements JsonDeserializer<SleepMode>, JsonSerializer<SleepMode> {

    public JsonElement serialize(SleepMode src, Type typeOfSrc, JsonSerializationContext context) {
      // Every constant other than OFF and MOTION_ONLY is written as "flip to stop", which
      // deserialize maps back to FLIP_TO_SLEEP.
      if (src == SleepMode.OFF) {
        return new JsonPrimitive("off");
      } else if (src == SleepMode.MOTION_ONLY) {
        return new JsonPrimitive("motion only");
      } else {
        return new JsonPrimitive("flip to stop");
      }
    }

    public SleepMode deserialize(JsonElement json, Type typeOfT,
                                                      JsonDeserializationContext context) {
      // Any text other than the two phrases reads as OFF, so an unexpected value silently disables
      // sleep mode rather than failing.
      if ("flip to stop".equalsIgnoreCase(json.getAsString())) {
        return SleepMode.FLIP_TO_SLEEP;
      } else if ("motion only".equalsIgnoreCase(json.getAsString())) {
        return SleepMode.MOTION_ONLY;
      } else {
        return SleepMode.OFF;
      }
    }

  }

  /**
   * UUIDs are written in uppercase; UUID.fromString accepts hex digits in either case, so the
   * value reads back unchanged.
   */
  public static class UuidAdapter implements JsonDeserializer<UUID>, JsonSerializer<UUID> {
    public JsonElement serialize(UUID src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString().toUpperCase());
    }

    public UUID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      // Malformed text throws IllegalArgumentException here, not JsonParseException as in DateAdapter.
      return UUID.fromString(json.getAsString());
    }

  }

  /**
   * TextValue, TextName and TextCode adapters each round-trip through the type's toString and its
   * own fromString.
   */
  public static class TextValueAdapter implements JsonDeserializer<TextValue>, JsonSerializer<TextValue> {

    public JsonElement serialize(TextValue src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }

    public TextValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return TextValue.fromString(json.getAsString());
    }

  }

  public static class TextNameAdapter implements JsonDeserializer<TextName>, JsonSerializer<TextName> {

    public JsonElement serialize(TextName src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }

    public TextName deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return TextName.fromString(json.getAsString());
    }

  }

  public static class TextCodeAdapter implements JsonDeserializer<TextCode>, JsonSerializer<TextCode> {

    public JsonElement serialize(TextCode src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }

    public TextCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return TextCode.fromString(json.getAsString());
    }

  }

  /**
   * Level is written as a JSON number taken from its value field, not as a name.
   */
  public static class PowerAdapter implements JsonDeserializer<Level>, JsonSerializer<Level> {

    public JsonElement serialize(Level src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(Integer.valueOf(src.value));
    }

    public Level deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      // Read back through Level.fromValue, so every number written above must be one fromValue
      // recognizes.
      return Level.fromValue(json.getAsInt());
    }

  }
}

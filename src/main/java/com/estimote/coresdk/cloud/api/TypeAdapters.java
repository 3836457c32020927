package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.b.b.a.a.a.k;
import com.estimote.coresdk.b.b.a.a.a.l;
import com.estimote.coresdk.b.b.a.a.a.p;
import com.estimote.coresdk.b.b.a.a.a.q;
import com.estimote.coresdk.b.b.a.a.a.r;
import com.estimote.coresdk.b.b.a.a.a.s;
import com.estimote.coresdk.cloud.google.model.BeaconType;
import com.estimote.coresdk.cloud.model.BeaconProtocol;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.Power;
import com.estimote.coresdk.cloud.model.SleepMode;
import com.estimote.coresdk.cloud.model.TextCode;
import com.estimote.coresdk.cloud.model.TextName;
import com.estimote.coresdk.cloud.model.TextValue;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * JSON serializers and deserializers for cloud model types; each {@code b} delegates to {@code deserialize}.
 */
public class TypeAdapters {

  /**
   * Writes the enum's lowercase value. Reading never fails on unknown strings: they become
   * TYPE_UNSPECIFIED.
   */
  public static class BeaconTypeAdapter implements k, s<BeaconType> {
    public l a(BeaconType src,
                                 Type typeOfSrc,
                                 r context) {
      return new q(src.toString());
    }

    public BeaconType deserialize(l json,
                                     Type typeOfT,
                                     com.estimote.coresdk.b.b.a.a.a.j context) {
      return BeaconType.fromValue(json.b());
    }

    /**
     * Every adapter below has this same method: b forwards to the typed deserialize, so both entry
     * points give the same result.
     */
    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  /**
   * Maps short cloud names to Color values in both directions. Reading ignores case; writing
   * always produces the lowercase name.
   */
  public static class ColorAdapter implements k, s<Color> {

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

      Map<Color, String> toName = new HashMap<>();
      // The reverse map is built from the forward one, so each name must map to a distinct value.
      // With a duplicate value only one name would survive, chosen by HashMap iteration order.
      for (String key : fromName.keySet()) {
        toName.put(fromName.get(key), key);
      }

      // Unmodifiable, so the shared static tables cannot change after class initialization.
      fromNameMap = Collections.unmodifiableMap(fromName);
      toNameMap = Collections.unmodifiableMap(toName);
    }

    /**
     * Every Color written must be in the table, e.g. UNKNOWN writes "unknown".
     */
    public l a(Color src, Type typeOfSrc, r context) {
      return new q(toNameMap.get(src));
    }

    public Color deserialize(l json, Type typeOfT,
                                                      com.estimote.coresdk.b.b.a.a.a.j context) {
      // Lowercased before lookup, so "MINT" and "mint" both give MINT_COCKTAIL. Unknown names give
      // UNKNOWN rather than an error.
      if (fromNameMap.containsKey(json.b().toLowerCase())) {
        return fromNameMap.get(json.b().toLowerCase());
      } else {
        return Color.UNKNOWN;
      }
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  public static class DateAdapter implements k, s<Date> {

    /**
     * The pattern requires milliseconds and a literal trailing Z; text without the ".SSS" part
     * fails to parse.
     */
    private static final DateFormat FORMATTER =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

    public l a(Date src, Type typeOfSrc, r context) {
      return new q(FORMATTER.format(src));
    }

    public Date deserialize(l json, Type typeOfT,
                             com.estimote.coresdk.b.b.a.a.a.j context) {
      try {
        return FORMATTER.parse(json.b());
      } catch (ParseException e) {
        throw new p(e);
      }
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  /**
   * Round-trips through asString and fromString, so those two must stay inverse.
   */
  public static class DeviceIdAdapter implements k, s<DeviceId> {

    public l a(DeviceId src, Type typeOfSrc, r context) {
      return new q(src.asString());
    }

    public DeviceId deserialize(l json, Type typeOfT,
                                   com.estimote.coresdk.b.b.a.a.a.j context) {
      return DeviceId.fromString(json.b());
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  /**
   * Round-trips through asString and fromString, so those two must stay inverse.
   */
  public static class MacAddressAdapter implements k, s<MacAddress> {

    public l a(MacAddress src, Type typeOfSrc, r context) {
      return new q(src.asString());
    }

    public MacAddress deserialize(l json, Type typeOfT,
                                     com.estimote.coresdk.b.b.a.a.a.j context) {
      return MacAddress.fromString(json.b());
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  /**
   * Unlike ColorAdapter, lookup is case-sensitive: "Dog" reads as UNKNOWN.
   */
  public static class IconAdapter implements k, s<NearableType> {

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

      Map<NearableType, String> toName = new HashMap<>();
      for (String key : fromName.keySet()) {
        toName.put(fromName.get(key), key);
      }

      fromNameMap = Collections.unmodifiableMap(fromName);
      toNameMap = Collections.unmodifiableMap(toName);
    }

    public l a(NearableType src, Type typeOfSrc, r context) {
      return new q(toNameMap.get(src));
    }

    public NearableType deserialize(l json, Type typeOfT,
                                                      com.estimote.coresdk.b.b.a.a.a.j context) {
      if (fromNameMap.containsKey(json.b())) {
        return fromNameMap.get(json.b());
      } else {
        return NearableType.UNKNOWN;
      }
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  /**
   * Only three protocols are mapped. Any other BeaconProtocol finds no name when written.
   */
  public static class NamespaceAdapter implements k, s<BeaconProtocol> {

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

    public l a(BeaconProtocol src, Type typeOfSrc, r context) {
      return new q(toNameMap.get(src));
    }

    public BeaconProtocol deserialize(l json, Type typeOfT,
                                                      com.estimote.coresdk.b.b.a.a.a.j context) {
      if (fromNameMap.containsKey(json.b())) {
        return fromNameMap.get(json.b());
      } else {
        // Unknown names fall back to ESTIMOTE_DEFAULT, so "eddystone_eid" would read as
        // ESTIMOTE_DEFAULT.
        return BeaconProtocol.ESTIMOTE_DEFAULT;
      }
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  public static class BroadcastingSchemeAdapter implements k, s<BroadcastingScheme> {

    static final Map<String, BroadcastingScheme> fromNameMap;
    static final Map<BroadcastingScheme, String> toNameMap;

    static {
      Map<String, BroadcastingScheme> fromName = new HashMap<>();
      // Keys come from each scheme's own value field, so the wire names live in
      // BroadcastingScheme. Only these three schemes can round-trip.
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

    public l a(BroadcastingScheme src, Type typeOfSrc, r context) {
      return new q(toNameMap.get(src));
    }

    public BroadcastingScheme deserialize(l json, Type typeOfT,
                                                      com.estimote.coresdk.b.b.a.a.a.j context) {
      // Unlike the other table adapters there is no fallback: an unknown scheme aborts
      // deserialization.
      if (fromNameMap.containsKey(json.b())) {
        return fromNameMap.get(json.b());
      } else {
        throw new p("Unknown broadcasting scheme.");
      }
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  public static class SleepModeAdapter implements k, s<SleepMode> {

    public l a(SleepMode src, Type typeOfSrc, r context) {
      // Any mode other than OFF and MOTION_ONLY is written as "flip to stop".
      if (src == SleepMode.OFF) {
        return new q("off");
      } else if (src == SleepMode.MOTION_ONLY) {
        return new q("motion only");
      } else {
        return new q("flip to stop");
      }
    }

    public SleepMode deserialize(l json, Type typeOfT,
                                                      com.estimote.coresdk.b.b.a.a.a.j context) {
      // Matching ignores case. "flip to stop" maps to FLIP_TO_SLEEP even though the names differ,
      // and any unrecognized text reads as OFF.
      if ("flip to stop".equalsIgnoreCase(json.b())) {
        return SleepMode.FLIP_TO_SLEEP;
      } else if ("motion only".equalsIgnoreCase(json.b())) {
        return SleepMode.MOTION_ONLY;
      } else {
        return SleepMode.OFF;
      }
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  public static class UuidAdapter implements k, s<UUID> {
    public l a(UUID src, Type typeOfSrc, r context) {
      // Written uppercase. UUID.fromString accepts either case, so reading back gives an equal
      // UUID.
      return new q(src.toString().toUpperCase());
    }

    public UUID deserialize(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      // Malformed text throws IllegalArgumentException here, not p as in DateAdapter.
      return UUID.fromString(json.b());
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  /**
   * Relies on toString and fromString being inverse; the same holds for TextName and TextCode
   * below.
   */
  public static class TextValueAdapter implements k, s<TextValue> {

    public l a(TextValue src, Type typeOfSrc, r context) {
      return new q(src.toString());
    }

    public TextValue deserialize(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return TextValue.fromString(json.b());
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  public static class TextNameAdapter implements k, s<TextName> {

    public l a(TextName src, Type typeOfSrc, r context) {
      return new q(src.toString());
    }

    public TextName deserialize(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return TextName.fromString(json.b());
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  public static class TextCodeAdapter implements k, s<TextCode> {

    public l a(TextCode src, Type typeOfSrc, r context) {
      return new q(src.toString());
    }

    public TextCode deserialize(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return TextCode.fromString(json.b());
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }

  public static class PowerAdapter implements k, s<Power> {

    public l a(Power src, Type typeOfSrc, r context) {
      // Written as the numeric value, not as a name.
      return new q(Integer.valueOf(src.value));
    }

    public Power deserialize(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      // Read back through Power.fromValue, so every number written above must be one fromValue
      // recognizes.
      return Power.fromValue(json.e());
    }

    @Override
    public Object b(l json, Type typeOfT, com.estimote.coresdk.b.b.a.a.a.j context) {
      return deserialize(json, typeOfT, context);
    }
  }
}

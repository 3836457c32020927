package com.estimote.coresdk.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * This static class provides methods to build user-agent strings.
 */
public class UserAgent {

  private static final CharsetEncoder ASCII_ENCODER = Charset.forName("ASCII").newEncoder();

  /**
   * Get a {@link SharedPreferences} instance that you can use to store any key-value pairs.
   *
   * @param context Context that should be used to open preference file
   * @return return preference object to store and retrieve preference key values
   */
  public static SharedPreferences getPreferences(Context context) {
    String prefsName = "estimote";
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  private static String getDeviceName() {
    // Avoids doubling the maker's name, e.g. MANUFACTURER "Acme" and MODEL "Acme X1" give "Acme
    // X1". The match is case-sensitive.
    if (android.os.Build.MODEL.startsWith(android.os.Build.MANUFACTURER)) {
      return android.os.Build.MODEL;
    } else {
      return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }
  }

  static boolean isAsciiEncodable(String text) {
    return ASCII_ENCODER.canEncode(text);
  }

  public static String buildUserAgent(Context context) {
    // Holds the app name, device name and Android release, followed by fixed SDK version tokens.
    return String.format("%s (%s; Android %s) EstimoteAndroidSDK/%s like EstimoteSDK/4.12.0",
        getAppName(context), getDeviceName(), android.os.Build.VERSION.RELEASE,
        "1.0.4");
  }

  private static String getAppName(Context context) {
    // labelRes is 0 when the label is not a string resource, so the package name is used instead.
    if (context.getApplicationInfo().labelRes == 0) {
      return context.getPackageName();
    }
    String appName = context.getString(context.getApplicationInfo().labelRes);
    // A label with any non-ASCII character is replaced by the package name, so the user-agent
    // string stays ASCII.
    if (isAsciiEncodable(appName)) {
      return appName;
    } else {
      return context.getPackageName();
    }
  }
}

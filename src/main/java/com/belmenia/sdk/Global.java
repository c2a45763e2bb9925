package com.belmenia.sdk;

/**
 * A class to hold application level globals.
 */
class Global {

  public static final String PLATFORM = "Android";
  public static final String SDK_VERSION = "3.0.2";

  public static final String CARNIVAL_MESSAGE = "com.carnivalmobile.jsonMessage";
  public static final String CARNIVAL_MESSAGE_RECEIVED = "com.belmenia.MessageIntent";
  public static final String CARNIVAL_DISPLAY_STREAM = "com.carnivalmobile.DISPLAY_STREAM";

  public static final String EXTRA_MESSAGE_URI = "EXTRA_MESSAGE_URI";
  public static final String PREFS_KEY = "CorePushPrefs";
  /**
   * Key of the notification ID in push extras; its string hash becomes the ID of the posted
   * notification.
   */
  public static final String EXTRA_NOTIFICATION_ID = "_nid";
  public static final String API_VERSION = "6";
  public static final String LOG_TAG = "Carnival";
  public static final boolean DEBUG = false;

  private static String BASE_URL = "https://devices.push-api.example";

  /**
   * Sets a custom base URL for SDK <> API requests, without a trailing slash. Stops the SDK's
   * engine if the new URL differs from the current one.
   */
  protected static void setBaseURL(final String url) {

    // Comparison ignores case, so a URL differing only in letter case does not stop the engine but
    // is still stored.
    if (!BASE_URL.equalsIgnoreCase(url)) {
      Carnival.stopEngine();
    }

    BASE_URL = url;
  }

  protected static String getBaseURL() {
    return BASE_URL;
  }
}

package com.melvarel.sdk;

import android.util.Log;

/**
 * Logging wrapper class
 */
class SMLogger {
  /**
   * Print a debug log message if logs are enable
   */
  public static void debug(String tag, String message) {
    // Every level is silent unless SMManager.DEBUG is set, including errors reported from catch
    // blocks across the SDK.
    if (SMManager.DEBUG) {
      Log.d(tag, message);
    }
  }

  /**
   * Print an error log message if logs are enable
   */
  public static void error(String tag, String message, Throwable e) {
    if (SMManager.DEBUG) {
      Log.e(tag, message, e);
    }
  }

  /**
   * Print an info log message if logs are enable
   */
  public static void info(String tag, String message) {
    if (SMManager.DEBUG) {
      Log.i(tag, message);
    }
  }
}

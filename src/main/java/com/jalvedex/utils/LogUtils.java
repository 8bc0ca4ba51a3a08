/*
 * Writes warning, debug and info lines under the GameEngine tag. A message passed without
 * arguments is logged as it is, so a '%' in it is never read as a format.
 */
package com.jalvedex.utils;

import android.util.Log;

/**
 * Log lines under one tag; with arguments, the message is a format string.
 */
public class LogUtils {

  private static final String TAG = "GameEngine";

  public static void w(String message, Object... args) {
    Log.w(TAG, text(message, args));
  }

  public static void d(String message, Object... args) {
    Log.d(TAG, text(message, args));
  }

  public static void i(String message, Object... args) {
    Log.i(TAG, text(message, args));
  }

  private static String text(String message, Object[] args) {
    // Formatting goes through LangUtils.format, so numbers always use Locale.US.
    return args.length == 0 ? message : LangUtils.format(message, args);
  }
}

package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: app events are written to the Android log, each with its value and parameters.
 */
public class AppEventsLogger {
  private static final String TAG = "AppEventsLogger";

  private final String applicationId;

  private AppEventsLogger(String applicationId) {
    this.applicationId = applicationId;
  }

  /** A null id stands for the SDK's default application id. */
  public static AppEventsLogger newLogger(Context context, String applicationId) {
    // A null id stays null here and is logged as app=null; the SDK resolves it from the app's
    // manifest metadata.
    return new AppEventsLogger(applicationId);
  }

  public static AppEventsLogger newLogger(Context context) {
    return newLogger(context, null);
  }

  public static void activateApp(Context context, String applicationId) {
    Log.i(TAG, "activateApp app=" + applicationId);
  }

  public static void activateApp(Context context) {
    activateApp(context, null);
  }

  public void logEvent(String eventName) {
    Log.i(TAG, eventName + " app=" + applicationId);
  }

  public void logEvent(String eventName, double valueToSum, Bundle parameters) {
    Log.i(TAG, eventName + " app=" + applicationId + " value=" + valueToSum + " " + parameters);
  }

  public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
    Log.i(TAG, "purchase app=" + applicationId + " value=" + purchaseAmount + " currency=" + currency.getCurrencyCode());
  }
}

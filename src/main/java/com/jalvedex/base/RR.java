/*
 * Looks up string resources by name through the application context that EngineManager.init set;
 * an unknown name gives id 0.
 */
package com.jalvedex.base;

import android.content.Context;

/**
 * String resources looked up by name.
 */
public class RR {

  public static int stringID(String name) {
    Context context = EngineManager.getApplicationContext();
    return context.getResources().getIdentifier(name, "string", context.getPackageName());
  }

  public static String getString(String name) {
    return EngineManager.getApplicationContext().getString(stringID(name));
  }
}

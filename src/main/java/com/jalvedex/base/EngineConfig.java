/*
 * Loads the server settings from the bundled properties asset into static fields that the rest of
 * the engine reads. load is package-private, and EngineManager.init calls it only while BASE_URL
 * is still null.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Settings of the game, read from the game.config asset.
 */
public class EngineConfig {

  public static final String SCRIPT_NAME = "game.script";

  /** The game server; resource keys and the script are relative to it. */
  public static URL BASE_URL;

  /** Where social queries are posted, relative to BASE_URL unless absolute. */
  public static String QUERY_URL;

  static void load(Context context) {
    try {
      Map<?, ?> config = IOUtils.mapFromStream(context.getAssets().open("game.config"), null);
      BASE_URL = GameUtils.url((String) config.get("base_url"), null);
      QUERY_URL = (String) config.get("query_url");
    } catch (IOException e) {
      // A missing or unreadable asset only logs a warning and leaves both fields null, so the next
      // init tries again.
      LogUtils.w("game.config can't be read: %s", e);
    }
  }
}

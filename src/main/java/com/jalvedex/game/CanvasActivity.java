/*
 * Hosts the running game. onCreate sets up the engine globals and publishes itself as the static
 * instance that EngineManager.destroy finishes. It then readies Facebook and builds the engine
 * from the cached script. Activity results are passed to Facebook so its login flow can complete.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorvaren.facebook.Facebook;
import com.jalvedex.base.EngineManager;

/**
 * The running game: its engine plays the cached script.
 */
public class CanvasActivity extends Activity {

  /** The cache folder that the launcher updates the script into and the game reads from. */
  static final String CACHE_DIR = "game";

  public static CanvasActivity instance;

  public GameEngine engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EngineManager.init(this);
    instance = this;
    Facebook.initLogInstance(this, Facebook.getAPPID());
    GameCache cache = new GameCache(CACHE_DIR, this);
    cache.initCache();
    engine = new GameEngine(cache, cache.getScriptData());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Facebook.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    // instance is cleared only when it still points here, so a newer activity created before this
    // one is destroyed stays reachable.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }
}

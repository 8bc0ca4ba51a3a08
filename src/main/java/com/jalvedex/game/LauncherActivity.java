/*
 * Sets up the engine globals and the same cache folder that CanvasActivity reads, then starts the
 * script check with this activity. It sets no layout of its own.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.base.EngineManager;

/**
 * The start: checks the game script on the game server, then goes on to the game.
 */
public class LauncherActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EngineManager.init(this);
    GameCache cache = new GameCache(CanvasActivity.CACHE_DIR, this);
    cache.initCache();
    cache.checkScriptUpdate(null, this);
  }
}

/*
 * Holds static process-wide engine state that both activities share. init must run before
 * getApplicationContext or RR returns a usable context, and it loads the config on first use. The
 * helpers queue work on the main looper, and destroy finishes whichever game activity is current.
 */
package com.jalvedex.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.game.CanvasActivity;

/**
 * Process-wide state of the engine: the application context, the game session and the main
 * thread's queue.
 */
public class EngineManager {

  public static boolean EXTERNAL_STORAGE_WRITABLE = false;

  private static Context applicationContext;
  private static final GameSession gameSession = new GameSession();

  /** Called by the start; the settings are read once per process. */
  public static void init(Context context) {
    // Keeping the application context rather than the activity means this static field never holds
    // a finished activity.
    applicationContext = context.getApplicationContext();
    if (EngineConfig.BASE_URL == null) {
      EngineConfig.load(context);
    }
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }

  public static GameSession getGameSession() {
    return gameSession;
  }

  /** Runs at once on the main thread, else posts to it. */
  public static void runOnUIThread(Runnable runnable) {
    // Comparing loopers tells whether the caller is on the main thread; from any other thread the
    // runnable runs later, after this returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      postDelayed(runnable, 0);
    }
  }

  public static void postDelayed(Runnable runnable, long delayMillis) {
    // Each call makes a new Handler bound to the main looper, so it can be called from any thread.
    new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
  }

  /** Quits the game: the running game activity finishes. */
  public static void destroy() {
    // When no game activity is alive, nothing happens.
    if (CanvasActivity.instance != null) {
      CanvasActivity.instance.finish();
    }
  }
}

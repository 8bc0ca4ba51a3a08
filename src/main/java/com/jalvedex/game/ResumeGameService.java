/*
 * Reopens the game activity and then stops only for the start request it received.
 * START_NOT_STICKY tells the system not to recreate it if it is killed.
 */
package com.jalvedex.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by a tapped game notification: brings the game back, then stops.
 */
public class ResumeGameService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    GameCache.startGameActivity(this);
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported.
    return null;
  }
}

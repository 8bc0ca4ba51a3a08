/*
 * Builds a notification with the platform builder and posts it through the system
 * NotificationManager; setAutoCancel removes it from the status bar once it is tapped.
 */
package com.jalvedex.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class GameConstants {

  /**
   * Posts a status bar notification that opens contentIntent when tapped. An icon of 0 takes the
   * application's icon.
   */
  public static void showStatusBarNotification(Context context, String title, String text, int icon,
      PendingIntent contentIntent, int id) {
    Notification notification = new Notification.Builder(context)
        .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .build();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting again with the same id replaces the notification that is showing instead of adding a
    // second one.
    manager.notify(id, notification);
  }
}

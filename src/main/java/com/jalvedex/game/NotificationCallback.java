/*
 * A plain mutable holder; nothing in it checks its fields.
 */
package com.jalvedex.game;

/**
 * A script callback kept for a delayed notification.
 */
public class NotificationCallback {
  public int id;
  public ObjNative func;
  public Object param;
}

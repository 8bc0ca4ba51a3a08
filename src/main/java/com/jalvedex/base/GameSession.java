/*
 * A plain mutable holder of the player's ids; EngineManager hands out one shared instance of it.
 */
package com.jalvedex.base;

/**
 * The player's session with the game server: the user id that per-user data is kept under, and
 * the session id that requests carry once the player has signed in (null before).
 */
public class GameSession {
  public int uid;
  public String sid;

  public int getUID() {
    return uid;
  }
}

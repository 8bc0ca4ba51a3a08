package com.jalvedex.game;

/**
 * Stand-in for the script engine's function object (see GameEngine): a script function that Java
 * calls back with its arguments.
 */
public interface ObjNative {
  void call(Object[] args);
}

package com.jalvedex.game;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native script engine, which is not part of these sources. It keeps the script
 * it was given, the services it serves the script with, and a table of the script's named
 * functions, which whatever plays the script defines. Whatever it is told for the script is kept
 * for the script to read.
 */
public class GameEngine {

  public final byte[] script;
  public final GameCache cache;
  public final GameHttpRequestManager http;

  /** The script's functions by name. */
  public final Map<String, ObjNative> functions = new ConcurrentHashMap<String, ObjNative>();

  /** Resource keys with the last response for each: 1 loaded, 0 failed. */
  public final Map<String, Integer> responses = new ConcurrentHashMap<String, Integer>();

  /** Resource tables that were added, in order. */
  public final List<String> resTables = new CopyOnWriteArrayList<String>();

  /** Values marked as still in use by the script. */
  public final Set<Object> touched = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

  public GameEngine(GameCache cache, byte[] script) {
    this.cache = cache;
    this.script = script;
    this.http = new GameHttpRequestManager(this);
  }

  public void callfunc(ObjNative func, Object[] args) {
    func.call(args);
  }

  /** Calls the script function of that name; nothing happens when there is none. */
  public void call(String name, Object[] args) {
    ObjNative func = functions.get(name);
    if (func != null) {
      func.call(args);
    }
  }

  public void touchobj(Object value) {
    touched.add(value);
  }

  public void requestResponsed(String key, int status) {
    responses.put(key, status);
  }

  public void addResTable(String key) {
    resTables.add(key);
  }
}

/*
 * Carries the script's callback data alongside an uncached URLRequest. The fields are final and
 * set once, and the second constructor only overrides the default timeouts.
 */
package com.jalvedex.game;

import com.jalvedex.http.URLRequest;

import java.net.URL;

/**
 * A request made by the script: its id, the function to call back with {id, status, payload,
 * param}, and whether the answer is read as JSON.
 */
public class GameHttpUrlRequest extends URLRequest {

  public final int id;
  public final boolean json;
  public final ObjNative func;
  public final Object param;

  public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func, Object param) {
    // false turns HTTP caching off for every script request.
    super(url, false);
    this.id = id;
    this.json = json;
    this.func = func;
    this.param = param;
  }

  /** timeout, in milliseconds, bounds both the connection and each read. */
  public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func, int timeout, Object param) {
    this(id, url, json, func, param);
    connectTimeout = timeout;
    readTimeout = timeout;
  }
}

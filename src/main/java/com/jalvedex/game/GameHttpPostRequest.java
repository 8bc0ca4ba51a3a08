/*
 * Builds a POST request from a payload: a byte array becomes one binary parameter named data, and
 * a HashMap becomes one string parameter per entry.
 */
package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;

import java.net.URL;
import java.util.HashMap;

public class GameHttpPostRequest extends GameHttpUrlRequest {

  public GameHttpPostRequest(int responseID, URL uri, boolean json, ObjNative callbackFunc,
      Object data, int timeout, Object tag) {
    super(responseID, uri, json, callbackFunc, timeout, tag);
    // Other payload types, including null, add no parameters.
    if (data instanceof byte[]) {
      this.addPostParam("data", data, 2);
    } else if (data instanceof HashMap) {
      for (Object key : ((HashMap<?, ?>) data).keySet()) {
        String skey = LangUtils.objectToString(key);
        String svalue = LangUtils.objectToString(((HashMap<?, ?>) data).get(key));
        this.addPostParam(skey, svalue);
      }
    }
  }
}

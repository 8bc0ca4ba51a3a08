/*
 * Adds mutable script callback fields to a social query; the JSON and the delegate still go to
 * PPYSocialQuery unchanged.
 */
package com.jalvedex.social;

import com.jalvedex.game.ObjNative;

import org.json.JSONObject;

/**
 * A social query made by the script, with its id and the function that gets the answer.
 */
public class GameSocialQuery extends PPYSocialQuery {

  public int id;
  public ObjNative func;
  public Object param;

  public GameSocialQuery(JSONObject json, QueryDelegate delegate) {
    super(json, delegate);
  }
}

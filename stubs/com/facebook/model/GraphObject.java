package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: an object of the graph.
 */
public class GraphObject {
  private final JSONObject json;

  public GraphObject(JSONObject json) {
    this.json = json;
  }

  public JSONObject getInnerJSONObject() {
    return json;
  }
}

package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: a user of the graph. A field the user has not shared is null.
 */
public class GraphUser extends GraphObject {

  public GraphUser(JSONObject json) {
    super(json);
  }

  public String getId() {
    return getInnerJSONObject().optString("id", null);
  }

  public String getName() {
    return getInnerJSONObject().optString("name", null);
  }

  public String getFirstName() {
    return getInnerJSONObject().optString("first_name", null);
  }

  public String getBirthday() {
    return getInnerJSONObject().optString("birthday", null);
  }

  public JSONObject getLocation() {
    // The location is raw JSON here, not the SDK's GraphPlace.
    return getInnerJSONObject().optJSONObject("location");
  }
}

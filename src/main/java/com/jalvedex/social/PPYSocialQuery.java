/*
 * Pairs the JSON fields of a query with its delegate, both final. UrlQueryRequest posts the fields
 * and reports to the delegate's two methods.
 */
package com.jalvedex.social;

import org.json.JSONObject;

/**
 * A query to the game server's social API: its JSON fields, and who hears the answer.
 */
public class PPYSocialQuery {

  public interface QueryDelegate {
    void onQueryFailed(PPYSocialQuery query, String error);

    void onQueryResponse(PPYSocialQuery query, JSONObject response);
  }

  public final JSONObject json;
  public final QueryDelegate delegate;

  public PPYSocialQuery(JSONObject json, QueryDelegate delegate) {
    this.json = json;
    this.delegate = delegate;
  }
}

/*
 * Turns a social query into a POST to EngineConfig.QUERY_URL. It acts as its own delegate and
 * turns the HTTP outcome into calls on the query's delegate, which run on the thread that ran the
 * request.
 */
package com.jalvedex.social;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.LangUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a query's fields to the game server's query address. A JSON object answer goes to the
 * query's onQueryResponse; a failed request or an answer that is not one, to onQueryFailed.
 */
public class UrlQueryRequest extends URLRequest implements URLRequest.RequestDelegate {

  private final PPYSocialQuery query;

  public UrlQueryRequest(PPYSocialQuery query) {
    super(GameUtils.url(EngineConfig.QUERY_URL), false);
    this.query = query;
    setDelegate(this);
    // Each top-level field is sent as one form field holding its toString, so nested objects and
    // arrays go as JSON text; for example, {"n":1} posts n=1.
    for (Iterator<String> keys = query.json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      addPostParam(key, query.json.opt(key).toString());
    }
  }

  @Override
  public void requestFinished(URLRequest request) {
    JSONObject response;
    try {
      // An answer that is valid JSON but not an object, such as an array, also throws here and
      // ends in onQueryFailed.
      response = new JSONObject(LangUtils.utf8_decode(getData()));
    } catch (JSONException e) {
      query.delegate.onQueryFailed(query, e.getMessage());
      return;
    }
    query.delegate.onQueryResponse(query, response);
  }

  @Override
  public void requestFailed(URLRequest request, int responseStatus) {
    query.delegate.onQueryFailed(query, "query failed, HTTP status " + responseStatus);
  }
}

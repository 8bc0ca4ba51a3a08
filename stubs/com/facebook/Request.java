package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: a graph request, answered from a local graph: a JSON file whose keys are graph paths.
 * GET gives the path's object; POST adds the parameters, with a new id, to the path's "data" and
 * writes the graph back. A path the graph lacks, or a session that is not open, gives an error.
 * executeAsync calls back at once.
 */
public class Request {

  public interface Callback {
    void onCompleted(Response response);
  }

  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }

  public interface GraphUserListCallback {
    void onCompleted(List<GraphUser> users, Response response);
  }

  /** The local graph. */
  public static File graphFile = new File("stubs/facebook-graph.json");

  private final Session session;
  private final String graphPath;
  private final Bundle parameters;
  private final HttpMethod httpMethod;
  private final Callback callback;

  public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
    this.session = session;
    this.graphPath = graphPath;
    this.parameters = parameters;
    this.httpMethod = httpMethod;
    this.callback = callback;
  }

  public static Request newMeRequest(Session session, final GraphUserCallback callback) {
    return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
      @Override
      public void onCompleted(Response response) {
        GraphObject me = response.getGraphObject();
        callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
      }
    });
  }

  public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
    return new Request(session, "/me/friends", null, HttpMethod.GET, new Callback() {
      @Override
      public void onCompleted(Response response) {
        GraphObject friends = response.getGraphObject();
        JSONArray data = friends == null ? null : friends.getInnerJSONObject().optJSONArray("data");
        List<GraphUser> users = null;
        if (data != null) {
          users = new ArrayList<GraphUser>();
          for (int i = 0; i < data.length(); i++) {
            users.add(new GraphUser(data.optJSONObject(i)));
          }
        }
        callback.onCompleted(users, response);
      }
    });
  }

  public void executeAsync() {
    callback.onCompleted(execute());
  }

  private Response execute() {
    if (session == null || !session.isOpened()) {
      return new Response(null, new FacebookRequestError("the session is not open"));
    }
    synchronized (Request.class) {
      try {
        JSONObject graph = new JSONObject(LangUtils.utf8_decode(IOUtils.dataFromFile(graphFile)));
        JSONObject node = graph.optJSONObject(graphPath);
        // GET ignores the parameters, so fields or limits asked for have no effect, while the SDK
        // sends them with the request.
        if (httpMethod == HttpMethod.GET) {
          return node == null ? new Response(null, new FacebookRequestError("no such path: " + graphPath))
              : new Response(new GraphObject(node), null);
        }
        if (node == null) {
          node = new JSONObject();
          graph.put(graphPath, node);
        }
        JSONArray data = node.optJSONArray("data");
        if (data == null) {
          data = new JSONArray();
          node.put("data", data);
        }
        JSONObject item = new JSONObject();
        // On POST a null parameters Bundle throws NullPointerException here, where the SDK takes
        // null as no parameters; every value is read with getString, so a value that is not a
        // String comes back null and is left out of the item.
        for (String key : parameters.keySet()) {
          item.put(key, parameters.getString(key));
        }
        String id = UUID.randomUUID().toString();
        data.put(item.put("id", id));
        IOUtils.writeBytesToFile(graphFile, LangUtils.utf8_encode(graph.toString(2)));
        return new Response(new GraphObject(new JSONObject().put("id", id)), null);
      } catch (JSONException e) {
        return new Response(null, new FacebookRequestError(e.getMessage()));
      }
    }
  }
}

package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: the answer to a graph request: its object, or its error.
 */
public class Response {
  private final GraphObject graphObject;
  private final FacebookRequestError error;

  Response(GraphObject graphObject, FacebookRequestError error) {
    this.graphObject = graphObject;
    this.error = error;
  }

  public GraphObject getGraphObject() {
    return graphObject;
  }

  public FacebookRequestError getError() {
    return error;
  }
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: how a graph request acts.
 */
public enum HttpMethod {
  /**
   * No DELETE here.
   */
  GET, POST
}

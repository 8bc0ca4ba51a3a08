package com.facebook;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: why a graph request failed.
 */
public class FacebookRequestError {
  private final String message;

  public FacebookRequestError(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: an SDK error.
 */
public class FacebookException extends RuntimeException {
  public FacebookException(String message) {
    super(message);
  }
}

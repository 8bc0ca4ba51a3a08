package com.facebook;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: the states of a Session.
 */
public enum SessionState {
  /**
   * No OPENING, OPENED_TOKEN_UPDATED or CLOSED_LOGIN_FAILED here.
   */
  CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED;

  public boolean isOpened() {
    return this == OPENED;
  }

  public boolean isClosed() {
    return this == CLOSED;
  }
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: the user cancelled a sign-in, a permission request or a dialog.
 */
public class FacebookOperationCanceledException extends FacebookException {
  public FacebookOperationCanceledException(String message) {
    super(message);
  }
}

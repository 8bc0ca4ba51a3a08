package com.facebook;

import android.app.Activity;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: keeps the pending native dialog call of an activity. No native dialog can be presented
 * here (FacebookDialog.canPresentShareDialog is false).
 */
public class UiLifecycleHelper {
  private final Session.StatusCallback callback;
  private FacebookDialog.PendingCall pendingCall;

  public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    this.callback = callback;
  }

  public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    this.pendingCall = pendingCall;
  }
}

package com.facebook;

import android.app.Activity;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: tracks the native dialog calls of an activity. No native dialog can be presented
 * here, so there are none (FacebookDialog.canPresentShareDialog is false).
 */
public class UiLifecycleHelper {
  public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
  }

  public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
  }
}

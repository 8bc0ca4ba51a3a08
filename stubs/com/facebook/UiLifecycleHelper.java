package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: tracks the native dialog call of an activity and hands its result, which the
 * activity passes on from onActivityResult, to the dialog's callback. No native dialog can be presented here (FacebookDialog.canPresentShareDialog is false).
 */
public class UiLifecycleHelper {
  private FacebookDialog.PendingCall pendingCall;

  /**
   * The activity and callback are ignored, where the SDK's helper adds the callback to the active
   * session so it hears its state changes.
   */
  public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
  }

  public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    this.pendingCall = pendingCall;
  }

  /** RESULT_OK completes the tracked call with the result's extras; any other result cancels it. */
  public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
    FacebookDialog.PendingCall call = pendingCall;
    pendingCall = null;
    if (call == null || dialogCallback == null) {
      return;
    }
    if (resultCode == Activity.RESULT_OK) {
      dialogCallback.onComplete(call, data != null ? data.getExtras() : null);
    } else {
      dialogCallback.onError(call, new FacebookOperationCanceledException("the dialog was cancelled"), null);
    }
  }
}

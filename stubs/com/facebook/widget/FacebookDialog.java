package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: the native share dialog, which needs the Facebook app. The app is not here, so the dialog
 * can't be presented.
 */
public class FacebookDialog {

  public enum ShareDialogFeature {
    SHARE_DIALOG
  }

  public static class PendingCall {
  }

  public interface Callback {
    void onComplete(PendingCall pendingCall, Bundle data);

    void onError(PendingCall pendingCall, Exception error, Bundle data);
  }

  public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
    return false;
  }

  public PendingCall present() {
    throw new FacebookException("the Facebook app is not installed");
  }

  public static class ShareDialogBuilder {
    /**
     * The activity and every setter's argument are ignored, where the SDK keeps them for the
     * share.
     */
    public ShareDialogBuilder(Activity activity) {
    }

    public ShareDialogBuilder setLink(String link) {
      return this;
    }

    public ShareDialogBuilder setDescription(String description) {
      return this;
    }

    public ShareDialogBuilder setName(String name) {
      return this;
    }

    public ShareDialogBuilder setPicture(String picture) {
      return this;
    }

    public FacebookDialog build() {
      return new FacebookDialog();
    }
  }
}

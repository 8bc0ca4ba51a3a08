package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: the feed and requests web dialogs. The dialog shows its text with Send and Cancel: Send
 * completes with a new id ("post_id" for the feed, "request" for requests), Cancel with
 * FacebookOperationCanceledException.
 */
public class WebDialog {

  public interface OnCompleteListener {
    void onComplete(Bundle values, FacebookException error);
  }

  private final BuilderBase builder;

  private WebDialog(BuilderBase builder) {
    this.builder = builder;
  }

  public void show() {
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          Bundle values = new Bundle();
          // Only the id key is filled, where the SDK's requests dialog also returns the recipients
          // as to[0], to[1] and so on.
          values.putString(builder.idKey, UUID.randomUUID().toString());
          builder.listener.onComplete(values, null);
        } else {
          builder.listener.onComplete(null, new FacebookOperationCanceledException("cancelled by the user"));
        }
      }
    };
    new AlertDialog.Builder(builder.context)
        .setTitle(builder.title)
        .setMessage(builder.parameters.getString(builder.textKey))
        .setPositiveButton("Send", listener)
        .setNegativeButton("Cancel", listener)
        .show();
  }

  public static class BuilderBase {
    private final Context context;
    private final Bundle parameters;
    private final String title;
    private final String textKey;
    private final String idKey;
    private OnCompleteListener listener;

    BuilderBase(Context context, Bundle parameters, String title, String textKey, String idKey) {
      this.context = context;
      this.parameters = parameters;
      this.title = title;
      this.textKey = textKey;
      this.idKey = idKey;
    }

    public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
      this.listener = listener;
      return this;
    }

    public WebDialog build() {
      return new WebDialog(this);
    }
  }

  public static class FeedDialogBuilder extends BuilderBase {
    /**
     * The session is ignored, where the SDK's web dialog uses it for its access token.
     */
    public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
      super(context, parameters, "Share", "name", "post_id");
    }
  }

  public static class RequestsDialogBuilder extends BuilderBase {
    public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
      super(context, parameters, "Send request", "message", "request");
    }
  }
}

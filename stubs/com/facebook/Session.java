package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK, which signs in through a service that can't be reached here: a session that signs in locally. Asking to open it, or for more permissions, shows a
 * dialog: Continue grants the asked permissions with a token kept in SharedPreferences (a session
 * made later loads it), Cancel fails with FacebookOperationCanceledException. Tokens don't expire.
 */
public class Session {

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  private static Session activeSession;

  private final Context context;
  private SessionState state;
  private String accessToken;
  private final Set<String> permissions;

  public Session(Context context) {
    this.context = context;
    SharedPreferences prefs = prefs();
    accessToken = prefs.getString("token", null);
    permissions = new LinkedHashSet<String>(prefs.getStringSet("permissions", Collections.<String>emptySet()));
    state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
  }

  public static Session getActiveSession() {
    return activeSession;
  }

  public static void setActiveSession(Session session) {
    activeSession = session;
  }

  /** Makes the active session and, with allowLoginUI, asks the user to sign in. */
  public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
    Session session = new Session(activity);
    setActiveSession(session);
    // The SDK opens a session with a cached token without asking, and returns null and sets no
    // active session when there is neither a cached token nor allowLoginUI; this always sets and
    // returns the new session, always asks when allowLoginUI is set, and otherwise never opens it.
    if (allowLoginUI) {
      session.ask(activity, Collections.<String>emptyList(), callback);
    }
    return session;
  }

  public SessionState getState() {
    return state;
  }

  public boolean isOpened() {
    return state.isOpened();
  }

  public boolean isClosed() {
    return state.isClosed();
  }

  public Date getExpirationDate() {
    return new Date(Long.MAX_VALUE);
  }

  public String getAccessToken() {
    return accessToken;
  }

  public List<String> getPermissions() {
    return new ArrayList<String>(permissions);
  }

  /** Without a request, a session with a cached token opens at once; with one, the user is asked. */
  public void openForRead(OpenRequest request) {
    if (request != null) {
      // A cached token still brings up the dialog here, where the SDK's openForRead opens from the
      // cache without asking the user.
      ask(request.activity, request.permissions, request.callback);
    } else if (state == SessionState.CREATED_TOKEN_LOADED) {
      state = SessionState.OPENED;
    }
  }

  public void requestNewPublishPermissions(NewPermissionsRequest request) {
    ask(request.activity, request.permissions, request.callback);
  }

  public void closeAndClearTokenInformation() {
    prefs().edit().clear().apply();
    accessToken = null;
    permissions.clear();
    state = SessionState.CLOSED;
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
  }

  private void ask(Activity activity, final List<String> asked, final StatusCallback callback) {
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // Granting more permissions to an open session reports OPENED again here, where the SDK
          // reports OPENED_TOKEN_UPDATED.
          permissions.addAll(asked);
          if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
          }
          prefs().edit().putString("token", accessToken).putStringSet("permissions", new LinkedHashSet<String>(permissions)).apply();
          changed(SessionState.OPENED, null, callback);
        } else {
          // A cancelled sign-in reports CLOSED here, where the SDK reports CLOSED_LOGIN_FAILED.
          changed(isOpened() ? SessionState.OPENED : SessionState.CLOSED,
              new FacebookOperationCanceledException("cancelled by the user"), callback);
        }
      }
    };
    new AlertDialog.Builder(activity)
        .setTitle("Facebook")
        .setMessage("Allow " + TextUtils.join(", ", asked) + "?")
        .setPositiveButton("Continue", listener)
        .setNegativeButton("Cancel", listener)
        .show();
  }

  private void changed(SessionState newState, Exception exception, StatusCallback callback) {
    state = newState;
    if (callback != null) {
      callback.call(this, newState, exception);
    }
  }

  public static class Builder {
    private final Context context;

    public Builder(Context context) {
      this.context = context;
    }

    /** Every session here signs in locally, whatever its app. */
    public Builder setApplicationId(String applicationId) {
      return this;
    }

    public Session build() {
      return new Session(context);
    }
  }

  public static class OpenRequest {
    final Activity activity;
    List<String> permissions = Collections.emptyList();
    StatusCallback callback;

    public OpenRequest(Activity activity) {
      this.activity = activity;
    }

    public OpenRequest setPermissions(List<String> permissions) {
      this.permissions = permissions;
      return this;
    }

    public OpenRequest setCallback(StatusCallback callback) {
      this.callback = callback;
      return this;
    }
  }

  public static class NewPermissionsRequest extends OpenRequest {
    public NewPermissionsRequest(Activity activity, List<String> permissions) {
      super(activity);
      setPermissions(permissions);
    }

    @Override
    public NewPermissionsRequest setCallback(StatusCallback callback) {
      super.setCallback(callback);
      return this;
    }
  }
}

/*
 * Reacts to state changes of the Facebook session. A state that is neither opened nor closed, and
 * that comes with no exception, is ignored, so intermediate states send the script no answer.
 */
package com.dorvaren.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Status callback of the login flow: an opened session goes on to the user's profile, a failed or
 * cancelled one reverts the login and answers {0, ""}.
 */
public class SessionStatusCallback implements Session.StatusCallback {

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			Facebook.fetchUserInfo();
		} else if (state.isClosed() || exception != null) {
			Facebook.revertLogin();
			Facebook.loginResponse(0, "");
		}
	}
}

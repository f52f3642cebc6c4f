// Stand-in for the Facebook SDK 3 class com.facebook.Session (sign-in).
// openActiveSession opens the active session at once, as the player whose access token is the
// System property "stub.facebook.token" (default "player-token", the first player of the stand-in
// server's data), and calls back with OPENED. A permission request grants what it asks for and
// calls back with OPENED_TOKEN_UPDATED, unless it asks for one that the System property
// "stub.facebook.refuse" names (a comma-separated list, default none): the player refuses that
// dialog, so nothing is granted and the callback gets a FacebookOperationCanceledException. No login
// screen is ever shown, so onActivityResult never has a result of its own to take.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session activeSession;

	private SessionState state;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored and the session always opens, unlike the SDK, which without login UI
	 * opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession == null) {
			activeSession = new Session();
		}
		activeSession.accessToken = System.getProperty("stub.facebook.token", "player-token");
		activeSession.state = SessionState.OPENED;
		if (callback != null) {
			callback.call(activeSession, activeSession.state, null);
		}
		return activeSession;
	}

	public boolean isOpened() {
		return state != null && state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		grant(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request);
	}

	private void grant(NewPermissionsRequest request) {
		for (String refused : System.getProperty("stub.facebook.refuse", "").split(",")) {
			if (request.permissions.contains(refused.trim())) {
				if (request.callback != null) {
					request.callback.call(this, state, new FacebookOperationCanceledException());
				}
				return;
			}
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		state = SessionState.OPENED_TOKEN_UPDATED;
		if (request.callback != null) {
			request.callback.call(this, state, null);
		}
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}

// Stand-in for the Facebook SDK 3 class com.facebook.SessionState (the states a Session reports).
package com.facebook;

/**
 * Lacks CREATED, OPENING and the closed states of the SDK's SessionState.
 */
public enum SessionState {
	OPENED,
	OPENED_TOKEN_UPDATED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}

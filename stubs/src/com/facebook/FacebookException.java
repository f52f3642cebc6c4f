// Stand-in for the Facebook SDK 3 class com.facebook.FacebookException (the SDK's error type).
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException() {
	}

	public FacebookException(String message) {
		super(message);
	}
}

// Stand-in for the Facebook SDK 3 class com.facebook.FacebookOperationCanceledException (an
// operation the user cancelled). Session's permission request hands it to its callback when the
// player refuses (stub.facebook.refuse); the app tests for it with instanceof.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}

// Stand-in for the Facebook SDK 3 class com.facebook.FacebookOperationCanceledException (an
// operation the user cancelled). The stand-in's dialogs are never cancelled, so nothing throws it;
// the app tests for it with instanceof.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}

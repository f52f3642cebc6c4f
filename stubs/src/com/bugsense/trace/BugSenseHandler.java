// Stand-in for the BugSense SDK's com.bugsense.trace.BugSenseHandler: sendException only logs the
// exception; nothing leaves the device.
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler {

	public static void sendException(Exception exception) {
		Log.e("BugSenseHandler", "sendException", exception);
	}
}

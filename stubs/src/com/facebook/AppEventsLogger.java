// Stand-in for the Facebook SDK 3 class com.facebook.AppEventsLogger: activateApp only logs;
// nothing leaves the device.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		Log.d("AppEventsLogger", "activateApp " + applicationId);
	}
}

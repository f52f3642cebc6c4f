// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar.
// register answers at once, as GCM would: it gives the app the registration id it already has, or a
// new one, in a REGISTRATION intent (extra registration_id) delivered to the app's receiver for
// com.google.android.c2dm.intent.REGISTRATION (the one the manifest declares), whose service then
// stores the id and calls onRegistered. getRegistrationId answers the stored id, or "" when none.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		// Sender ids are ignored; the library registers them with GCM.
		String registrationId = getRegistrationId(context);
		if (registrationId.length() == 0) {
			registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		}
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance();
				instance.onReceive(context, intent);
			} catch (ReflectiveOperationException e) {
				Log.e("GCMRegistrar", "Cannot make the receiver " + receiver.activityInfo.name, e);
			}
		}
	}

	public static String getRegistrationId(Context context) {
		// The library drops ids stored by older app versions; here they stay.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}

// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver: the receiver of
// GCM's RECEIVE and REGISTRATION intents, which hands each one to the intent service that its
// subclass names in getGCMIntentServiceClassName (see GCMBaseIntentService.runIntentInService).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}

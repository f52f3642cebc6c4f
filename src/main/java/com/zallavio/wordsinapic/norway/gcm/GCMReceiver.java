/*
 * Points GCM broadcasts to GCMIntentService by returning that service's fully qualified class
 * name.
 */
package com.zallavio.wordsinapic.norway.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.zallavio.wordsinapic.norway.gcm.GCMIntentService";
	}	
}

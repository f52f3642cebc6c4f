// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService: the base of the
// app's push service. onHandleIntent hands com.google.android.c2dm.intent.RECEIVE intents to
// onMessage, and com.google.android.c2dm.intent.REGISTRATION intents to onRegistered (extra
// registration_id, which it also stores for GCMRegistrar.getRegistrationId), onUnregistered (extra
// unregistered) or onError (extra error).
// runIntentInService, which the receiver calls, makes the named service and runs the intent
// through it at once, on the calling thread, with the application as its context (the library
// starts the service instead). So a message or a registration reaches the app's service the moment
// it is delivered, also where services are not started (Robolectric).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegistrationId);
			} else {
				// Every error goes to onError; the library first offers SERVICE_NOT_AVAILABLE to
				// onRecoverableError and retries.
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// Every RECEIVE goes to onMessage; the library sends deleted_messages ones to
			// onDeletedMessages.
			onMessage(context, intent);
		}
	}

	static void runIntentInService(Context context, Intent intent, String className) {
		GCMBaseIntentService service;
		try {
			service = (GCMBaseIntentService) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot make the GCM service " + className, e);
		}
		service.attachBaseContext(context.getApplicationContext());
		service.onHandleIntent(intent);
	}
}

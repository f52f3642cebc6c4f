package com.zallavio.wordsinapic.norway.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.activities.SplashActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import org.json.JSONObject;

/**
 * Handles three push kinds. OFFERWALL awards coins and notifies, OFFERWALL_REVOKE takes coins back
 * silently, and any other message with a "message" extra shows its title and text.
 */
public class GCMIntentService extends GCMBaseIntentService{

	public GCMIntentService(){
		super("YOUR_GCM_SENDER_ID");
	}
	@Override
	protected void onError(Context context, String errorId) {
		
	}

	@Override
	protected void onMessage(Context c, Intent data) {
	    try {
    	    WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext();

    	    Bundle reportBundle = data.getExtras();
    	    // A generic message has no type
    	    if ("OFFERWALL".equals(reportBundle.getString("msg_type"))) {
    	        // Signals to user that they have been awarded coins
                String msg = reportBundle.getString("message");
                JSONObject messageJsonObj = new JSONObject(msg);
                // A missing "coins" field counts as 0, and the notification is still shown.
                int coins = messageJsonObj.optInt("coins", 0);

                // Increase the user's coin count locally
                wordsInAPic.increaseCoins(coins);

                createNotification("Words in a Pic", String.format(getResources().getString(R.string.OFFERWALL_COINS_RECEIVED), coins), wordsInAPic.getGameSounds(this));
    	    } else if ("OFFERWALL_REVOKE".equals(reportBundle.getString("msg_type"))) {
                String msg = reportBundle.getString("message");
                JSONObject messageJsonObj = new JSONObject(msg);

                // The revoked amount is negated so it is subtracted from the user's coins
                int coins = messageJsonObj.optInt("coins", 0) * -1;

                // Decrease the user's coin count locally
                wordsInAPic.increaseCoins(coins);
    	    } else if (reportBundle.containsKey("message")) {
    	        // Shows a generic message with a title to the user
                String msg = reportBundle.getString("message");
                JSONObject msgJsonObj = new JSONObject(msg);

                // getString throws if title or message is missing. The catch below then logs it,
                // and no notification appears.
                String title = msgJsonObj.getString("title");
                String message = msgJsonObj.getString("message");

                createNotification(title, message, wordsInAPic.getGameSounds(this));
    	    }
	    } catch (Exception e) {
	        // Any failure, including missing extras or bad JSON, is only logged, so a coin change
	        // can be lost.
	        Log.e("Words in a Pic", "Push message not handled", e);
	    }
	}

	@Override
	protected void onRegistered(Context c, String regId) {
		// The ID is stored only when an installation exists; otherwise it is dropped.
		if(ZallavioInstallation.getCurrentInstallation() != null){
			ZallavioInstallation.getCurrentInstallation().saveGCMId(regId);
		}	
	}

	@Override
	protected void onUnregistered(Context c, String regId) {
		if(ZallavioInstallation.getCurrentInstallation() != null){
			ZallavioInstallation.getCurrentInstallation().removeGCMId(regId);
		}
	}

	/**
	 * When quiet is true, the default sound is left out. Lights and auto-cancel are always set.
	 */
	private void createNotification(String title, String message, boolean quiet) {
		// When the notification is selected, fire up an intent to start the
		// SplashActivity
		Intent notificationIntent = new Intent(getApplicationContext(),
				SplashActivity.class);

		// Set what the notification icon looks like
		int icon = R.drawable.ic_launcher;

		// Set the ticker text (the text that scrolls across the status bar)
		CharSequence tickerText = message;

		// Current time as the notification timestamp
		long when = System.currentTimeMillis();

		// Create an instance of Notification, using the constructor that
		// takes in some data
		Notification notification = new Notification(icon, tickerText, when);

		if (!quiet) {
			// Add a sound for the notification
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		// Use the default lights and remove the notification when the user clicks it
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Grab the application context
		Context context = getApplicationContext();

		// The full text for the notification
		CharSequence contentText = message;

		CharSequence contentTitle = title;

		// Bind an intent to the notification. This intent will execute our
		// activity!
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		// Set the notification's title, text and intent
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		String ns = Context.NOTIFICATION_SERVICE;
		// The notification ID is random in 0..10000, so notifications rarely replace each other. A
		// repeated ID overwrites the earlier one.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		// Pass the notification to the NotificationManager
		mNotificationManager.notify((int) Math.round(Math.random() * 10000),
				notification);
	}
}

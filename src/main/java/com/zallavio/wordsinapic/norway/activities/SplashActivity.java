package com.zallavio.wordsinapic.norway.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;
import com.zallavio.wordsinapic.norway.R;

/**
 * The launcher: shows the splash, registers the device for push messages and opens the game.
 */
public class SplashActivity extends Activity {
	/** The sender id that GCMIntentService registers with. */
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/** How long the splash shows, in milliseconds. */
	private static final long SPLASH_TIME = 1500;

	private Handler handler = new Handler();

	private Runnable openGame = new Runnable() {
		public void run() {
			startActivity(new Intent(SplashActivity.this, GameActivity.class));
			// finish takes the splash off the back stack, so back from the game leaves the app.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// A device without a registration id registers; GCMIntentService.onRegistered then hands
		// the id to the installation, which sends it to the server.
		if ("".equals(GCMRegistrar.getRegistrationId(this))) {
			GCMRegistrar.register(this, GCM_SENDER_ID);
		}

		// The game opens after 1.5 seconds unless the splash is destroyed first.
		handler.postDelayed(openGame, SPLASH_TIME);
	}

	@Override
	protected void onDestroy() {
		// Without this, a splash that is left early would still open the game.
		handler.removeCallbacks(openGame);
		super.onDestroy();
	}
}

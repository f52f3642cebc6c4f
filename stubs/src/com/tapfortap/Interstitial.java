// Stand-in for the Tap for Tap SDK's com.tapfortap.Interstitial with its InterstitialListener.
// Settings (System properties, read when used):
//   stub.tapfortap.available  "true" (default) or "false": whether load() finds an ad.
//   stub.tapfortap.action     "dismiss" (default) or "tap": what the player does with a shown ad.
// load() calls interstitialOnReceive, or interstitialOnFail when no ad is available. show() shows a
// loaded ad: interstitialOnShow at once, then, posted on the main thread as the player's later
// action, interstitialOnTap (for "tap") and interstitialOnDismiss. The ad is used up by showing it.
package com.tapfortap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {

	private final InterstitialListener listener;
	private boolean loaded;

	public interface InterstitialListener {
		void interstitialOnReceive(Interstitial interstitial);

		void interstitialOnFail(Interstitial interstitial, String reason, Throwable throwable);

		void interstitialOnShow(Interstitial interstitial);

		void interstitialOnTap(Interstitial interstitial);

		void interstitialOnDismiss(Interstitial interstitial);
	}

	private Interstitial(InterstitialListener listener) {
		this.listener = listener;
	}

	public static Interstitial create(Activity activity, InterstitialListener listener) {
		return new Interstitial(listener);
	}

	public void load() {
		if (Boolean.parseBoolean(System.getProperty("stub.tapfortap.available", "true"))) {
			loaded = true;
			listener.interstitialOnReceive(this);
		} else {
			loaded = false;
			listener.interstitialOnFail(this, "No ad available", null);
		}
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		listener.interstitialOnShow(this);
		final boolean tapped = "tap".equals(System.getProperty("stub.tapfortap.action", "dismiss"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (tapped) {
					listener.interstitialOnTap(Interstitial.this);
				}
				listener.interstitialOnDismiss(Interstitial.this);
			}
		});
	}
}

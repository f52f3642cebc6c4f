// Stand-in for the Vungle SDK's com.vungle.sdk.VunglePub with its EventListener (video ads).
// Settings (System properties, read when used):
//   stub.vungle.available  "true" (default) or "false": whether a video is available.
//   stub.vungle.length     length of the video in seconds (default "15").
//   stub.vungle.watched    seconds the player watches before closing it (default: the whole video).
// displayAdvert and displayIncentivizedAdvert play a video when one is available: onVungleAdStart
// at once, then, posted on the main thread when the player is done, onVungleView(watched, length)
// and onVungleAdEnd.
package com.vungle.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VunglePub {

	private static EventListener eventListener;
	private static boolean soundEnabled = true;

	public interface EventListener {
		void onVungleAdStart();

		void onVungleView(double watchedSeconds, double totalAdSeconds);

		void onVungleAdEnd();
	}

	private VunglePub() {
	}

	public static boolean isVideoAvailable() {
		return Boolean.parseBoolean(System.getProperty("stub.vungle.available", "true"));
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public static void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	public static void onPause() {
		Log.d("VunglePub", "onPause");
	}

	public static void displayAdvert() {
		play(false);
	}

	/**
	 * showClose is ignored here; in Vungle's SDK it sets whether a close button is shown.
	 */
	public static void displayIncentivizedAdvert(boolean showClose) {
		play(true);
	}

	private static void play(boolean incentivized) {
		if (!isVideoAvailable()) {
			return;
		}
		final EventListener listener = eventListener;
		final double length = Double.parseDouble(System.getProperty("stub.vungle.length", "15"));
		final double watched = Double.parseDouble(System.getProperty("stub.vungle.watched", String.valueOf(length)));
		Log.d("VunglePub", (incentivized ? "incentivized " : "") + "video, sound " + (soundEnabled ? "on" : "off"));
		if (listener == null) {
			return;
		}
		listener.onVungleAdStart();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onVungleView(watched, length);
				listener.onVungleAdEnd();
			}
		});
	}
}

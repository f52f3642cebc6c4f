package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.vungle.sdk.VunglePub;

/**
 * Non-rewarded Vungle video that reports readiness after a one-second wait.
 */
public class VungleMediationAdapter implements CustomEventInterstitial, VunglePub.EventListener {
	
	private CustomEventInterstitialListener interstitialListener;
	private WordsInAPic wordsInAPic;

	@Override
	public void requestInterstitialAd(final CustomEventInterstitialListener listener,
			final Activity activity, String label, String publisherId,
			MediationAdRequest mediationAdRequest, Object extra) {

		interstitialListener = listener;
		wordsInAPic = (WordsInAPic)activity.getApplicationContext();

		// give it some time for vungle to check if there is a video available; the wait is on
		// a thread of its own, and the answer goes to the listener on the UI thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (VunglePub.isVideoAvailable()) {
								
								interstitialListener.onReceivedAd();

							} else {

								interstitialListener.onFailedToReceiveAd();
							}
						}
					});
				} catch (InterruptedException e) { }
			}
		}).start();
	}

	@Override
	public void destroy() {
		
		VunglePub.onPause();
	}

	@Override
	public void showInterstitial() {
		// Shows nothing, and ends the ad at once, when no video is available.
		if (VunglePub.isVideoAvailable()) {
			
			VunglePub.setSoundEnabled(wordsInAPic.getGameSounds(wordsInAPic));
            VunglePub.setEventListener(this);
			VunglePub.displayAdvert();
		} else {
			interstitialListener.onDismissScreen();
		}
	}

	@Override
	public void onVungleAdEnd() {

		interstitialListener.onDismissScreen();
		
	}

	@Override
	public void onVungleAdStart() {

		interstitialListener.onPresentScreen();
		
	}

	@Override
	public void onVungleView(double watchedTime, double totalTime) {
		
	}

}

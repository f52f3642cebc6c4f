/*
 * Offers a rewarded Vungle video through the AdMob custom-event interstitial API. A request fails
 * at once for users who have made a purchase. Otherwise, after a one-second wait, it checks on the
 * UI thread whether a video is available and, if so, shows a dialog that cannot be canceled: yes
 * reports received and no reports failed. Showing plays the incentivized video with the game's
 * sound setting. When the video ends, the user gets a fixed 10 coins, the game screen refreshes
 * its coins if it is the stored activity, and dismissal is reported.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.activities.GameActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.vungle.sdk.VunglePub;

public class VungleIncentivizedAdapter implements CustomEventInterstitial, VunglePub.EventListener {
	
	private CustomEventInterstitialListener interstitialListener;
	private WordsInAPic wordsInAPic;
	private Activity activity;
	/**
	 * Set once the watched share of a video exceeds 80%, and never reset.
	 */
	private boolean watchedFull;


	@Override
	public void requestInterstitialAd(final CustomEventInterstitialListener listener,
			final Activity activity, String label, String publisherId,
			MediationAdRequest mediationAdRequest, Object extra) {
		interstitialListener = listener;
		this.activity = activity;
		wordsInAPic = (WordsInAPic)activity.getApplicationContext();

		// no video ads once the user has made a purchase
		if (wordsInAPic.hasPurchased()) {
			interstitialListener.onFailedToReceiveAd();
		} else {
		
			// give it some time for vungle to check if there is a video available; the wait is on a
			// thread of its own, and the question is asked on the UI thread
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					try {
						// An interrupt during this wait skips the availability check, so that
						// request gets no answer.
						Thread.sleep(1000);

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (VunglePub.isVideoAvailable()) {
	
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									// Because the dialog cannot be canceled, back or outside taps
									// cannot close it, and one of the two buttons always answers
									// the listener.
									builder.setMessage(activity.getResources().getString(R.string.WATCH_VIDEO_AD_TEXT)).setTitle(activity.getResources().getString(R.string.WATCH_VIDEO_AD_TITLE)).setCancelable(false)
									.setPositiveButton(activity.getResources().getText(R.string.WATCH_VIDEO_AD_YES), new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog,int id) {
	
									    	interstitialListener.onReceivedAd();
									    }
									})
									.setNegativeButton(activity.getResources().getText(R.string.WATCH_VIDEO_AD_NO), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
	
											interstitialListener.onFailedToReceiveAd();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
	
	
								} else {
	
									interstitialListener.onFailedToReceiveAd();
								}
							}
						});
					} catch (InterruptedException e) { }
				}
			}).start();
		}
	}

	@Override
	public void destroy() {
		
		VunglePub.onPause();
		
	}

	@Override
	public void showInterstitial() {
		// If no video is available at show time, nothing is shown and the ad ends at once.
		if (VunglePub.isVideoAvailable()) {
			
			VunglePub.setSoundEnabled(wordsInAPic.getGameSounds(wordsInAPic));
            // The event listener is registered at show time, so this video's start, view and end
            // events come to this adapter.
            VunglePub.setEventListener(this);
			VunglePub.displayIncentivizedAdvert(false);
		} else {
			interstitialListener.onDismissScreen();
		}

	}

	@Override
	public void onVungleAdEnd() {
		// The reward is a fixed 10 coins each time a video ends.
		wordsInAPic.increaseCoins(10);
		// The class must match exactly, so a subclass of GameActivity is not refreshed.
		if (activity.getClass() == GameActivity.class) {
			((GameActivity)activity).updateCoins();
		}
		interstitialListener.onDismissScreen();	
	}
	
	@Override
	public void onVungleAdStart() {
		interstitialListener.onPresentScreen();
		}

	@Override
	public void onVungleView(double watchedTime, double totalTime) {
		
		// For example, 25 s watched of 30 s gives about 0.83, which passes, while exactly 0.8
		// fails the strict test. If totalTime is 0, any positive watchedTime gives Infinity
		// (true), and 0 gives NaN (false).
		double ratio = watchedTime/totalTime;
		
		if(ratio > 0.8) 
			watchedFull = true;
		
	}

}

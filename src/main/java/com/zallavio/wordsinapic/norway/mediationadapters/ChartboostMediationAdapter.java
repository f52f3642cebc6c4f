/*
 * Bridges the AdMob custom-event interstitial API to the shared ChartboostManager. A request
 * answers at once, received or failed depending on whether an interstitial is already cached, and
 * never waits for a load. Showing runs on the UI thread and turns the manager's callbacks into
 * listener calls.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class ChartboostMediationAdapter implements CustomEventInterstitial {

	private  CustomEventInterstitialListener interstitialListener;
	private Activity activity;
	
	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest,
			Object extra) {
		
		interstitialListener = listener;
		this.activity = activity;
		ChartboostManager cbm = ChartboostManager.sharedChartboostManager(activity);
		// Failure is reported rather than waiting; the manager's background thread may cache an ad
		// in time for a later request.
		if (cbm.hasAdReady()) {
			interstitialListener.onReceivedAd();
		} else {
			interstitialListener.onFailedToReceiveAd();
		}

	}

	@Override
	public void destroy() {
		return;
	}

	@Override
	public void showInterstitial() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ChartboostManager cbm = ChartboostManager.sharedChartboostManager(activity);
				cbm.showAd(new ChartboostManager.ChartboostAdmobListener(){
					@Override
					public void adClosed(){
						interstitialListener.onDismissScreen();
					}
					
					@Override
					public void adShown() {
						interstitialListener.onPresentScreen();
						
					}
					@Override
					public void adClicked() {
						// A click reports leaving the application and then dismissal, so the
						// mediation side sees the screen closed right after a click.
						interstitialListener.onLeaveApplication();
						interstitialListener.onDismissScreen();
					}
				});
			}
		});
		
	}

}

/*
 * Passes an AdMob custom-event interstitial straight through to a TapForTap Interstitial. A
 * request creates one and starts loading it, its five callbacks map one-to-one onto the mediation
 * listener, and showing displays it. showInterstitial must follow requestInterstitialAd, because
 * the interstitial field is set only there.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.tapfortap.Interstitial;

public class TapForTapMediationAdapter implements CustomEventInterstitial{
	
	private CustomEventInterstitialListener interstitialListener;
	private Interstitial interstitial;

	@Override
	public void requestInterstitialAd(
			final CustomEventInterstitialListener listener, final Activity activity,
			String label, String publisherId, MediationAdRequest mediationAdRequest,
			Object extra) {
		
		interstitialListener = listener;

		// The anonymous listener reports through the field rather than the parameter; both hold
		// the same listener after the line above.
		interstitial = Interstitial.create(activity, new Interstitial.InterstitialListener() {
			
			@Override
			public void interstitialOnReceive(Interstitial i) {
				
				interstitialListener.onReceivedAd();
				
			}
			
			@Override
			public void interstitialOnFail(Interstitial i, String reason, Throwable throwable) {
				
				interstitialListener.onFailedToReceiveAd();
			}
			
			@Override
			public void interstitialOnDismiss(Interstitial i) {
				
				interstitialListener.onDismissScreen();
			}
			
			@Override
			public void interstitialOnShow(Interstitial i) {
				
				interstitialListener.onPresentScreen();
			}
			
			@Override
			public void interstitialOnTap(Interstitial i) {
				
				// A tap reports only leaving the application; dismissal still comes from
				// interstitialOnDismiss.
				interstitialListener.onLeaveApplication();
			}
		});
		
		interstitial.load();
		
	}

	@Override
	public void destroy() {

		
	}

	@Override
	public void showInterstitial() {

		// Throws NullPointerException if no request has run yet, since interstitial is assigned
		// only in requestInterstitialAd.
		interstitial.show();
	}
		
}

// Stand-in for the AdMob SDK's com.google.ads.InterstitialAd, doing AdMob mediation's part with the
// app's own custom events (com.google.ads.mediation.customevent.CustomEventInterstitial).
// Settings (System properties, read at each load), in place of the ad unit's mediation settings:
//   stub.admob.customevent  the custom event's class (default the app's
//                           com.zallavio.wordsinapic.norway.mediationadapters.SponsoredImageAdapter)
//   stub.admob.parameter    its server parameter (default empty)
// loadAd makes a new custom event of that class and calls its requestInterstitialAd in the activity;
// what the custom event reports goes on to the AdListener. The ad is ready once the custom event
// has received one; show() calls its showInterstitial() and uses the ad up. A dismiss destroys the
// custom event. Nothing is shown that the custom event did not fetch.
package com.google.ads;

import android.app.Activity;
import android.util.Log;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class InterstitialAd implements Ad {

	private static final String DEFAULT_CUSTOM_EVENT = "com.zallavio.wordsinapic.norway.mediationadapters.SponsoredImageAdapter";

	private final Activity activity;
	private final String adUnitId;
	private volatile AdListener adListener;
	private volatile CustomEventInterstitial received;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	@Override
	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	@Override
	public void loadAd(AdRequest request) {
		received = null;
		final String className = System.getProperty("stub.admob.customevent", DEFAULT_CUSTOM_EVENT);
		final CustomEventInterstitial customEvent;
		try {
			customEvent = (CustomEventInterstitial) Class.forName(className).newInstance();
		} catch (Exception e) {
			Log.w("AdMob", "No custom event " + className + " for " + adUnitId, e);
			if (adListener != null) {
				adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
			}
			return;
		}
		// The label given is the class's simple name, where AdMob passes the label set for the
		// custom event in the ad unit's mediation settings.
		customEvent.requestInterstitialAd(new CustomEventInterstitialListener() {
			public void onReceivedAd() {
				received = customEvent;
				if (adListener != null) {
					adListener.onReceiveAd(InterstitialAd.this);
				}
			}

			public void onFailedToReceiveAd() {
				if (adListener != null) {
					adListener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
				}
			}

			public void onPresentScreen() {
				if (adListener != null) {
					adListener.onPresentScreen(InterstitialAd.this);
				}
			}

			public void onDismissScreen() {
				customEvent.destroy();
				if (adListener != null) {
					adListener.onDismissScreen(InterstitialAd.this);
				}
			}

			public void onLeaveApplication() {
				if (adListener != null) {
					adListener.onLeaveApplication(InterstitialAd.this);
				}
			}
		}, activity, className.substring(className.lastIndexOf('.') + 1),
				System.getProperty("stub.admob.parameter", ""), new MediationAdRequest(), null);
	}

	@Override
	public boolean isReady() {
		return received != null;
	}

	public void show() {
		CustomEventInterstitial customEvent = received;
		received = null;
		if (customEvent != null) {
			customEvent.showInterstitial();
		}
	}
}

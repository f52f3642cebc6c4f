// Stand-in for the AdMob SDK's com.google.ads.mediation.customevent.CustomEventInterstitial: the
// interface AdMob mediation drives an interstitial custom event through (request, show, destroy).
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {

	void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra);

	void showInterstitial();

	void destroy();
}

// Stand-in for the AdMob SDK's com.google.ads.mediation.customevent.CustomEventInterstitialListener:
// what an interstitial custom event reports back to AdMob mediation.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {

	void onReceivedAd();

	void onFailedToReceiveAd();

	void onPresentScreen();

	void onDismissScreen();

	void onLeaveApplication();
}

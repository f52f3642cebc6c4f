// Stand-in for the AdMob SDK's com.google.ads.Ad: the ad that AdListener's calls are about.
package com.google.ads;

public interface Ad {

	boolean isReady();

	void loadAd(AdRequest request);

	void setAdListener(AdListener listener);
}

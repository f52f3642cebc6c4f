// Stand-in for the Chartboost SDK's com.chartboost.sdk.ChartboostDelegate: the callbacks Chartboost
// sends to the app (see Chartboost.java for when the stand-in sends them).
package com.chartboost.sdk;

public interface ChartboostDelegate {

	boolean shouldDisplayInterstitial(String location);

	boolean shouldRequestInterstitial(String location);

	boolean shouldRequestInterstitialsInFirstSession();

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	void didShowInterstitial(String location);

	void didClickInterstitial(String location);

	void didCloseInterstitial(String location);

	void didDismissInterstitial(String location);

	void didFailToLoadUrl(String url);

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldDisplayMoreApps();

	boolean shouldRequestMoreApps();

	void didCacheMoreApps();

	void didFailToLoadMoreApps();

	void didShowMoreApps();

	void didClickMoreApps();

	void didCloseMoreApps();

	void didDismissMoreApps();
}

// Stand-in for the Chartboost SDK's com.chartboost.sdk.Chartboost (interstitials).
// Settings (System properties, read when used):
//   stub.chartboost.available  "true" (default) or "false": whether cacheInterstitial finds an ad.
//   stub.chartboost.action     "close" (default) or "click": what the player does with a shown ad.
// cacheInterstitial asks the delegate's shouldRequestInterstitial, then caches an ad and calls
// didCacheInterstitial, or calls didFailToLoadInterstitial when none is available.
// showInterstitial shows a cached ad (after shouldDisplayInterstitial): didShowInterstitial at once,
// then, posted on the main thread as the player's later action, didCloseInterstitial or
// didClickInterstitial, followed by didDismissInterstitial. The ad is used up by showing it.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Chartboost {

	private static final String LOCATION = "Default";
	private static final Chartboost instance = new Chartboost();

	private volatile ChartboostDelegate delegate;
	private volatile boolean cachedInterstitial;

	private Chartboost() {
	}

	public static Chartboost sharedChartboost() {
		return instance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
		Log.d("Chartboost", "onCreate " + appId);
	}

	public void onStart(Activity activity) {
		Log.d("Chartboost", "onStart " + activity.getClass().getSimpleName());
	}

	public void setDelegate(ChartboostDelegate delegate) {
		this.delegate = delegate;
	}

	public void startSession() {
		Log.d("Chartboost", "startSession");
	}

	public boolean hasCachedInterstitial() {
		return cachedInterstitial;
	}

	public void cacheInterstitial() {
		if (delegate != null && !delegate.shouldRequestInterstitial(LOCATION)) {
			return;
		}
		if (Boolean.parseBoolean(System.getProperty("stub.chartboost.available", "true"))) {
			cachedInterstitial = true;
			if (delegate != null) {
				delegate.didCacheInterstitial(LOCATION);
			}
		} else if (delegate != null) {
			delegate.didFailToLoadInterstitial(LOCATION);
		}
	}

	public void showInterstitial() {
		if (!cachedInterstitial || (delegate != null && !delegate.shouldDisplayInterstitial(LOCATION))) {
			return;
		}
		cachedInterstitial = false;
		final ChartboostDelegate shownTo = delegate;
		if (shownTo == null) {
			return;
		}
		shownTo.didShowInterstitial(LOCATION);
		final boolean clicked = "click".equals(System.getProperty("stub.chartboost.action", "close"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (clicked) {
					shownTo.didClickInterstitial(LOCATION);
				} else {
					shownTo.didCloseInterstitial(LOCATION);
				}
				shownTo.didDismissInterstitial(LOCATION);
			}
		});
	}
}

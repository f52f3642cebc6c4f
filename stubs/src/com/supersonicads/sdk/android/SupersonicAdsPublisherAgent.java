// Stand-in for the Supersonic Ads SDK's com.supersonicads.sdk.android.SupersonicAdsPublisherAgent
// (BrandConnect video offers).
// Settings (System properties, read when used):
//   stub.supersonic.ads      number of BrandConnect ads available (default "1").
//   stub.supersonic.credits  credits the player earns for watching one (default "10").
// initializeBrandConnnect calls onInitFail when no application key is given, else onInitSuccess
// with the number of available ads. showBrandConnect plays one ad: when it has finished (posted on
// the main thread) it calls onAdFinished with the credits; with no ad left it calls noMoreOffers.
// Each shown ad uses one up until the agent is initialized again.
package com.supersonicads.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.Map;

public class SupersonicAdsPublisherAgent {

	private static final String CAMPAIGN = "BrandConnect";
	private static final SupersonicAdsPublisherAgent instance = new SupersonicAdsPublisherAgent();

	private OnBrandConnectStateChangedListener listener;
	private int availableAds;

	private SupersonicAdsPublisherAgent() {
	}

	public static SupersonicAdsPublisherAgent getInstance() {
		return instance;
	}

	public void initializeBrandConnnect(Context context, String applicationKey, String applicationUserId,
			OnBrandConnectStateChangedListener listener, boolean isTestMode, Map<String, String> extraParameters) {
		this.listener = listener;
		Log.d("Supersonic", "initializeBrandConnnect " + applicationKey + " for " + applicationUserId);
		if (applicationKey == null || applicationKey.length() == 0) {
			availableAds = 0;
			listener.onInitFail(1, "Missing application key");
			return;
		}
		availableAds = Integer.parseInt(System.getProperty("stub.supersonic.ads", "1"));
		listener.onInitSuccess(new BrandConnectParameters(availableAds));
	}

	public void showBrandConnect(Context context) {
		final OnBrandConnectStateChangedListener shownTo = listener;
		if (shownTo == null) {
			return;
		}
		if (availableAds <= 0) {
			shownTo.noMoreOffers();
			return;
		}
		availableAds--;
		final int credits = Integer.parseInt(System.getProperty("stub.supersonic.credits", "10"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				shownTo.onAdFinished(CAMPAIGN, credits);
			}
		});
	}

	public void release(Context context) {
		listener = null;
	}
}

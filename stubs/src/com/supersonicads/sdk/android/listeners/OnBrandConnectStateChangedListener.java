// Stand-in for the Supersonic Ads SDK's
// com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener: the callbacks of
// BrandConnect (see SupersonicAdsPublisherAgent.java for when the stand-in sends them).
package com.supersonicads.sdk.android.listeners;

import com.supersonicads.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener {

	void onInitSuccess(BrandConnectParameters parameters);

	void onInitFail(int errorId, String description);

	void onAdFinished(String campaignName, int receivedCredits);

	void noMoreOffers();
}

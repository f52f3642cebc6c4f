// Stand-in for the Supersonic Ads SDK's com.supersonicads.sdk.android.BrandConnectParameters: what
// BrandConnect reports when it is initialized (how many ads it has for the player).
package com.supersonicads.sdk.android;

public class BrandConnectParameters {

	private final int availableAds;

	BrandConnectParameters(int availableAds) {
		this.availableAds = availableAds;
	}

	public int getAvailableAds() {
		return availableAds;
	}
}

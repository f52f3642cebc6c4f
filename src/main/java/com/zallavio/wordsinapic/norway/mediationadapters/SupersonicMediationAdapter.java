/*
 * Adapts the Supersonic BrandConnect offer flow to the AdMob custom-event interstitial API. A
 * request initializes BrandConnect with the server parameter and the current installation id. The
 * init callbacks report received or failed depending on whether any ads are available. When an ad
 * finishes, the credits it reports are added to the application's coins, the game screen refreshes
 * its coin display if it is the stored activity, and dismissal is reported.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.norway.activities.GameActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

public class SupersonicMediationAdapter implements CustomEventInterstitial,OnBrandConnectStateChangedListener{
	
	private SupersonicAdsPublisherAgent mSupersonicAdsAgent;
	private CustomEventInterstitialListener interstitialListener;
	private Activity activity;
	private WordsInAPic wordsInAPic;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener,
			Activity activity, String label, String serverParameter,
			MediationAdRequest mediationAdRequest, Object extra) {
		
		this.activity = activity;
		interstitialListener = listener;
		mSupersonicAdsAgent = SupersonicAdsPublisherAgent.getInstance();
		wordsInAPic = (WordsInAPic)activity.getApplicationContext();
		
		// Stays null when there is no current installation, and is then handed to the SDK as null.
		String userId = null;
		
		if (ZallavioInstallation.getCurrentInstallation() != null){
			userId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
			
		}
		
		mSupersonicAdsAgent.initializeBrandConnnect(wordsInAPic,
		serverParameter, userId, this,false,null);
		

	}

	@Override
	public void destroy() {
		mSupersonicAdsAgent.release(wordsInAPic);
		
	}

	@Override
	public void showInterstitial() {
		
		// onPresentScreen follows the show request directly rather than waiting for an SDK
		// callback.
		mSupersonicAdsAgent.showBrandConnect(wordsInAPic);
		interstitialListener.onPresentScreen();
		
	}

	@Override
	public void onInitSuccess(BrandConnectParameters campaign) {
		// Zero available ads counts as a failed request: getAvailableAds() returning 0 leads to
		// onFailedToReceiveAd.
		if(campaign.getAvailableAds()>0)
		   interstitialListener.onReceivedAd();
		else
			interstitialListener.onFailedToReceiveAd();
		
	}
	@Override
	public void onInitFail(int errorId, String description) {
		
		interstitialListener.onFailedToReceiveAd();
		
	}
	@Override
	public void onAdFinished(String campaignName, int receivedCredits) {
		wordsInAPic.increaseCoins(receivedCredits);
		// The class must match exactly, so a subclass of GameActivity is not refreshed.
		if (activity.getClass() == GameActivity.class) {
			((GameActivity)activity).updateCoins();
		}
		interstitialListener.onDismissScreen();
	}
	@Override
	public void noMoreOffers() {
		
		// Running out of offers is reported as a failed load, the same as an init failure.
		interstitialListener.onFailedToReceiveAd();
		
	}

}

/*
 * Wraps the Chartboost SDK singleton in one process-wide manager. The first request creates the
 * manager, which initializes the SDK, starts a session, registers itself as delegate and starts a
 * background thread that keeps an interstitial cached. Later requests only report the start of the
 * new activity. showAd displays the cached interstitial and stores the caller's listener. The
 * SDK's click, show, close and dismiss callbacks are forwarded to that stored listener, and every
 * more-apps callback is refused or ignored.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class ChartboostManager implements ChartboostDelegate{
	
	/**
	 * Set lazily by sharedChartboostManager(Activity); once it is non-null, that method reuses it
	 * and never constructs again.
	 */
	public static ChartboostManager sharedChartboostManager;
	private Thread adThread;
	/**
	 * Listener from the latest showAd call that found an ad cached; it is replaced, not cleared,
	 * so later delegate callbacks keep going to it until the next show.
	 */
	private ChartboostAdmobListener admobListener;
	
	/**
	 * The constructor already calls onStart, so only the reuse branch needs to report the start of
	 * the given activity to the SDK.
	 */
	public static ChartboostManager sharedChartboostManager(Activity activity) {
		if (sharedChartboostManager == null) {
			sharedChartboostManager = new ChartboostManager(activity);
		} else {
			// Notify Chartboost of a state change to resume
			Chartboost cb = Chartboost.sharedChartboost();
			cb.onStart(activity);
		}
		return sharedChartboostManager;
	}
	
	/**
	 * The order is initialize, report start, register delegate, start session, then begin caching,
	 * so the delegate is in place before any interstitial is requested.
	 */
	public ChartboostManager (Activity activity) {
		
		Chartboost cb = Chartboost.sharedChartboost();
		
		// Initialize the Chartboost library
		cb.onCreate(activity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", null);
		
		//Notify the beginning of a user session
		cb.onStart(activity);
		cb.setDelegate(this);
		
		cb.startSession();
		
		refreshInterstitial();
	}
	
	/**
	 * Reads the SDK cache directly, so it reflects whatever the background thread has cached so
	 * far.
	 */
	public boolean hasAdReady() {
		Chartboost cb = Chartboost.sharedChartboost();
		return cb.hasCachedInterstitial();
	}
	
	/**
	 * When nothing is cached, this does nothing: the listener is neither stored nor called.
	 */
	public void showAd(ChartboostAdmobListener listener) {
		Chartboost cb = Chartboost.sharedChartboost();
		if (cb.hasCachedInterstitial()) {
			admobListener = listener;
			cb.showInterstitial();
		}
	}
	
	@Override
	public void didCacheInterstitial(String location) {
		
	}

	@Override
	public void didClickInterstitial(String location) {
		if (admobListener != null) {
			admobListener.adClicked();
		}
	}

	@Override
	public void didCloseInterstitial(String location) {
		if (admobListener != null) {
			admobListener.adClosed();
		}
	}

	/**
	 * Both close and dismiss report adClosed to the listener.
	 */
	@Override
	public void didDismissInterstitial(String location) {
		if (admobListener != null) {
			admobListener.adClosed();
		}
		
	}

	@Override
	public void didFailToLoadInterstitial(String location) {
		
	}

	@Override
	public void didFailToLoadUrl(String url) {
		
	}

	@Override
	public void didShowInterstitial(String location) {
		if (admobListener != null) {
			admobListener.adShown();
		}
	}

	/**
	 * Returning true lets every cached interstitial be shown at any location; the should-request
	 * methods below likewise allow every interstitial request, including in the first session.
	 */
	@Override
	public boolean shouldDisplayInterstitial(String location) {
		
		return true;
	}

	@Override
	public boolean shouldDisplayLoadingViewForMoreApps() {
		
		return false;
	}

	/**
	 * More-apps pages are neither requested nor displayed.
	 */
	@Override
	public boolean shouldDisplayMoreApps() {
		
		return false;
	}

	@Override
	public boolean shouldRequestInterstitial(String location) {
		
		return true;
	}

	@Override
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	@Override
	public boolean shouldRequestMoreApps() {
		
		return false;
	}

	@Override
	public void didCacheMoreApps() {
		
	}

	@Override
	public void didClickMoreApps() {
		
	}

	@Override
	public void didCloseMoreApps() {
		
	}

	@Override
	public void didDismissMoreApps() {
		
	}

	@Override
	public void didFailToLoadMoreApps() {
		
	}

	@Override
	public void didShowMoreApps() {
		
	}
	
	
	// Keeps an interstitial cached, checking every 30 seconds
	private void refreshInterstitial() {
		adThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						
						Chartboost cb = Chartboost.sharedChartboost();
						
						// A new ad is requested only when none is cached, so after an ad is shown,
						// a replacement is requested at the next check, at most 30 s later.
						if (!cb.hasCachedInterstitial()) {
							cb.cacheInterstitial();
						}
						
						// An interrupt during the sleep leaves the loop, and the thread ends
						// quietly.
						Thread.sleep(30000);
					}
				} catch (InterruptedException e) { }
			}
		});
			
		adThread.start();
	}
	
	/**
	 * Callbacks that ChartboostManager sends to whoever called showAd last.
	 */
	public interface ChartboostAdmobListener {
		void adClicked();
		void adClosed();
		void adShown();
	}

}

// Stand-in for Google Analytics 2's com.google.analytics.tracking.android.Tracker: keeps the hits it
// is given (screen views and transactions) in memory and logs them. Nothing leaves the device.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	private final List<Object> hits = new ArrayList<Object>();

	Tracker() {
	}

	public synchronized void sendView(String appScreen) {
		// Hits stay in memory here and never reach Google Analytics.
		hits.add(appScreen);
		Log.d("Tracker", "view " + appScreen);
	}

	public synchronized void sendTransaction(Transaction transaction) {
		hits.add(transaction);
		Log.d("Tracker", "transaction " + transaction);
	}
}

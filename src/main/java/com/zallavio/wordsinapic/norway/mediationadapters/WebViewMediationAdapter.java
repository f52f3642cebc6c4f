/*
 * Shows an interstitial ad, for Google's custom-event mediation, as a dimmed full-screen overlay
 * holding a WebView. requestInterstitialAd builds the overlay and starts an async download of the
 * ad HTML. onTaskComplete receives that HTML, builds the WebView and close button, and reports
 * success or failure to the listener. showInterstitial hides the action bar and attaches the
 * overlay to the activity's root layout. requestInterstitialAd must run before showInterstitial,
 * which uses the layout and overlay it sets; the activity must be a SherlockActivity whose
 * rootLayout view is a RelativeLayout.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.norway.dataaccess.JsonDownloadTask;

public class WebViewMediationAdapter implements CustomEventInterstitial, AsyncTaskCompleteListener<String>
{
	private String TAG = "Words in a Pic";

	private WordsInAPic wordsInAPic;
	private CustomEventInterstitialListener interstitialListener;
	Activity activity;
	private RelativeLayout layout;
	private RelativeLayout overlay;
	private WebView webview;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener,	final Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra)
	{
		
		// The listener is kept because the download callback, the WebView client and both click
		// handlers report through it later.
		interstitialListener = listener;
		this.activity = activity;
		
		// The server parameter is taken as the ad URL with a fixed query appended, so a parameter
		// "X" is requested as "X?test=1".
		String adUrl = serverParameter + "?test=1";				
		
		wordsInAPic = (WordsInAPic)activity.getApplicationContext();
		// The cast and later addView need the activity to contain a RelativeLayout with id
		// rootLayout.
		layout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
		
		overlay = new RelativeLayout(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		// Being clickable keeps taps from reaching views underneath, and any tap not taken by a
		// child dismisses the ad.
		overlay.setClickable(true);
		// ARGB value: alpha 0xbb (187 of 255) over black, so the screen behind shows through
		// dimmed.
		overlay.setBackgroundColor(0xbb000000);
		overlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				interstitialListener.onDismissScreen();
				((SherlockActivity)activity).getSupportActionBar().show();
				
				layout.removeView(overlay);				
			}
		});
		
		JsonDownloadTask adDownloadTask = new JsonDownloadTask(this);
		adDownloadTask.execute(adUrl);
	}
		
	@Override
	public void showInterstitial()
	{
		((SherlockActivity)activity).getSupportActionBar().hide();

		// The overlay is added here and only removed on dismiss or destroy, so this runs once per
		// received ad.
		layout.addView(overlay);
	}
	
	@Override
	public void destroy()
	{
		// removeView does nothing if the overlay was never shown, so destroy works at any point.
		layout.removeView(overlay);
		if (webview != null)
			webview.destroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onTaskComplete(String response, String url)
	{
		// A response containing "No ad found" means there is no ad to show and is reported as a
		// failure.
		if (!response.contains("No ad found"))
		{
			webview = new WebView(activity);

			WebSettings settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);

			webview.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					interstitialListener.onFailedToReceiveAd();
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Every navigation from the ad is reported as leaving the app, before its
					// scheme is checked.
					interstitialListener.onLeaveApplication();
					// Web links open in an external browser
					if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
					{
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						// Returning true stops the WebView from loading the page itself; other
						// schemes return false and the WebView handles them.
						return true;
					}
					else
					{
						return false;
					}
				}
			});
			webview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			webview.loadData(response, "text/html", "utf-8");
			
			// The WebView is added before the button, so the button is drawn on top of it.
			overlay.addView(webview);
			
			Button closeButton = new Button(activity);
			closeButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ad_button_close));
			
			RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Together these rules pin the close button to the overlay's top-right corner.
			closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			closeButton.setLayoutParams(closeButtonLp);
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					interstitialListener.onDismissScreen();
					layout.removeView(overlay);
					((SherlockActivity)activity).getSupportActionBar().show();
				}
			});
			
			overlay.addView(closeButton);
							
			// Success is reported only after the overlay is fully built, so a following
			// showInterstitial displays a complete ad.
			interstitialListener.onReceivedAd();
		}
		else
		{			
			interstitialListener.onFailedToReceiveAd();	
		}
	}
}

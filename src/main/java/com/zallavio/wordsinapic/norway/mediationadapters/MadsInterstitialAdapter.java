/*
 * Builds a MADS interstitial view for an AdMob custom-event request and shows it as a full-screen
 * overlay inside the activity's root layout. The request parses the zone and secret, configures
 * the view, wraps it in a black container with a close button, and starts the download; the
 * download callbacks then report received or failed. showInterstitial later hides the action bar
 * and attaches the container, and the close button detaches it and shows the bar again. The
 * activity must be a SherlockActivity and must contain a RelativeLayout with id rootLayout.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.MadsAdView.MadsAdView;
import com.actionbarsherlock.app.SherlockActivity;
import com.evvario.mraid.adview.AdView;
import com.evvario.mraid.adview.AdViewCore;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.norway.R;

public class MadsInterstitialAdapter implements CustomEventInterstitial{
	
	private MadsAdView adView;
	private CustomEventInterstitialListener interstitialListener;
	private Activity activity;
	/**
	 * Bound to the looper of the thread that constructs this adapter.
	 */
	private Handler mHandler = new Handler();
	private RelativeLayout container;
	private RelativeLayout layout;
	private Button closeButton;

	@Override
	public void destroy() {
		
	}

	@Override
	public void requestInterstitialAd(
			final CustomEventInterstitialListener listener,
			final Activity _activity, String label, String serverParameter,
			MediationAdRequest mediationAdRequest, Object extra) {
		interstitialListener = listener;
		activity = _activity;
		
		// The zone id comes first and the secret second, separated by a comma: "123,abc" gives
		// zoneId "123" and secret "abc". Without a comma, params[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] params = serverParameter.split(",");

		String zoneId = params[0];
		String secret = params[1];

		adView = new MadsAdView(activity, secret, zoneId);
		adView.setBackgroundColor(Color.TRANSPARENT);
		adView.setInternalBrowser(false);
		adView.setEnableExpandInActivity(false);
		adView.setContentAlignment(true);
		adView.setMadsAdType("interstitial");
		
		// Looked up once here; the overlay is attached to this layout only in showInterstitial.
		layout = (RelativeLayout)activity.findViewById(R.id.rootLayout);

		
        // Setup container we'll use for the ad.
        container = new RelativeLayout(activity);
        // Opaque black, so the game underneath is hidden while the ad is up.
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        container.addView(adView);
		        
		closeButton = new Button(activity);
		closeButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ad_button_close));
		
		RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These two rules pin the close button to the container's top-right corner.
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(closeButtonLp);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissal is reported first, and then the overlay is removed and the action bar
				// restored.
				interstitialListener.onDismissScreen();
				layout.removeView(container); 
				((SherlockActivity)activity).getSupportActionBar().show();
			}
		});

	
		adView.setOnAdDownload(new AdViewCore.OnAdDownload() {

			@Override
			public void begin(AdView sender) {

			}

			@Override
			public void end(AdView sender) {

				// Only the view is ready at this point; nothing is placed on screen until
				// showInterstitial.
				interstitialListener.onReceivedAd();

			}

			@Override
			public void error(AdView sender, String error) {
				interstitialListener.onFailedToReceiveAd();
			}

			// No fill is reported the same way as a download error.
			@Override
			public void noad(AdView sender) {
				interstitialListener.onFailedToReceiveAd();
			}
		});


		// Starts the download whose outcome arrives through the callbacks above.
		adView.update();

	}

	/**
	 * Shows the ad that end() reported received, at the time the caller chooses.
	 */
	@Override
	public void showInterstitial() {
		
		// onPresentScreen is sent at once, about half a second before the overlay actually
		// appears.
		interstitialListener.onPresentScreen();
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// The half-second wait runs on its own thread, so the caller is not blocked;
					// an interrupt just cuts the wait short.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						((SherlockActivity)activity).getSupportActionBar().hide();
						layout.addView(container);
						// The close button becomes the container's last child, so RelativeLayout
						// draws it over the ad view. Posting it defers the add to a later message
						// on the handler's looper.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								container.addView(closeButton);
							}
						});

						
					}
				});

			}
		}).start();
	}

}

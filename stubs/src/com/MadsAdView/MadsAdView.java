// Stand-in for the Mads SDK's com.MadsAdView.MadsAdView: the Mads ad view, a subclass of
// com.evvario.mraid.adview.AdView, with the members MadsInterstitialAdapter calls that AdView does
// not hold. It is made with the publisher's secret and the zone, detects its request parameters
// as the SDK's view does, and keeps the display settings the adapter gives it:
//   setInternalBrowser    true: links the ad opens load in the view; false: in the browser.
//   setEnableExpandInActivity  false: the ad's mraid.expand() is refused.
//   setContentAlignment   true: the ad's content is centred in the view.
package com.MadsAdView;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvario.mraid.adview.AdServerRequest;
import com.evvario.mraid.adview.AdView;

public class MadsAdView extends AdView {

	private boolean internalBrowser = true;
	private boolean contentAlignment;
	private boolean enableExpandInActivity = true;

	public MadsAdView(Context context, String secret, String zone) {
		super(context, zone, secret, new AdServerRequest());
		AutoDetectParameters(context);
		setInternalBrowser(true);
	}

	public void setInternalBrowser(boolean internalBrowser) {
		this.internalBrowser = internalBrowser;
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (MadsAdView.this.internalBrowser) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
				return true;
			}
		});
	}

	public void setEnableExpandInActivity(boolean enableExpandInActivity) {
		this.enableExpandInActivity = enableExpandInActivity;
	}

	public void setContentAlignment(boolean contentAlignment) {
		this.contentAlignment = contentAlignment;
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl) {
		if (!enableExpandInActivity) {
			// The page starts with the view's mraid script; its expand is replaced by one that
			// does nothing.
			data = data.replaceFirst("</script>", "mraid.expand=function(){};</script>");
		}
		if (contentAlignment) {
			data = "<style>body{margin:0;text-align:center}</style>" + data;
		}
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}

/*
 * Builds a horizontally scrolling strip of app tiles whose contents come from a server. The
 * app_bar_url attribute supplies the address. addControls lays out a HorizontalScrollView holding
 * a horizontal LinearLayout, then posts to that address with no parameters. The reply is parsed as
 * a JSON array of objects with name, image and url keys, and each object becomes an AppBarApp tile
 * appended to the strip.
 */
package com.zallavio.qiiwidb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBar extends RelativeLayout {

	private String url;
	/**
	 * Namespace a layout must use on app_bar_url for the two-argument constructor to find it.
	 */
	public static final String LOCAL_NS = "http://schemas.sample.example/android";

	public AppBar(Context context) {
		super(context);
		this.addControls();
	}

	public AppBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads the attribute; built in code, url stays null and no request
		// is made.
		this.url = attrs.getAttributeValue(LOCAL_NS, "app_bar_url");
		this.addControls();
	}

	private void addControls() {
		this.setPadding(0, 10, 0, 10);
		this.setBackgroundColor(0x99000000);
		HorizontalScrollView scrollView = new HorizontalScrollView(this.getContext());
		this.addView(scrollView);
		final LinearLayout scrollViewContainer = new LinearLayout(this.getContext());
		scrollViewContainer.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(scrollViewContainer);
		PostURL url = new PostURL();
		url.Url = this.url;
		url.Params = new ArrayList<>();
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String url) {
				try {
					// If the result is not a JSON array, or an entry lacks a key, the exception is
					// swallowed: tiles already added stay and the rest are skipped.
					JSONArray resultJson = new JSONArray(result);
					for (int i = 0; i < resultJson.length(); i++) {
						JSONObject thisApp = resultJson.getJSONObject(i);
						AppBarApp app = new AppBarApp(AppBar.this.getContext());
						// Added before its layout params are read, because getLayoutParams returns
						// null until the view has a parent.
						scrollViewContainer.addView(app);
						app.setAppName(thisApp.getString("name"));
						app.setAppImageUrl(thisApp.getString("image"));
						app.setAppUrl(thisApp.getString("url"));
						// Set its width to 100dp
						float scale = AppBar.this.getResources().getDisplayMetrics().density;
						LinearLayout.LayoutParams appLP = (LinearLayout.LayoutParams)app.getLayoutParams();
						// 100dp in pixels, truncated: density 1.5 gives 150, 2.0 gives 200.
						appLP.width = (int)( 100 * scale);
						app.setLayoutParams(appLP);
					}
				}
				catch (Exception ex) { 
					
				}
			}
		});
		// Without an address there is no list to fetch: the strip stays empty.
		if (this.url != null) {
			fetchTask.execute(url);
		}
	}
}

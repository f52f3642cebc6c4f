/*
 * Builds a vertical tile with a fixed-size image above a one-line white name, filled in by three
 * setters that can be called in any order. The image is fetched from its URL on a worker thread
 * and handed back through a Handler to the thread that built the tile. The address setter makes a
 * tap on the tile fire an ACTION_VIEW intent.
 */
package com.zallavio.qiiwidb.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * One tile of the AppBar: the app's image above its name; a tap opens the app's address.
 */
public class AppBarApp extends LinearLayout {

	private final ImageView imageView;
	private final TextView nameView;
	private final Handler handler = new Handler();

	public AppBarApp(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		// 64 dp in pixels, truncated, used for both width and height: density 1.5 gives 96 px and
		// density 2.0 gives 128 px.
		int imageSize = (int) (64 * context.getResources().getDisplayMetrics().density);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(imageView, new LinearLayout.LayoutParams(imageSize, imageSize));
		nameView = new TextView(context);
		nameView.setTextColor(Color.WHITE);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		nameView.setGravity(Gravity.CENTER_HORIZONTAL);
		nameView.setSingleLine(true);
		this.addView(nameView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAppName(String name) {
		nameView.setText(name);
	}

	/**
	 * Downloads the image off the UI thread and shows it once it is there; a failed download
	 * leaves the tile without an image.
	 */
	public void setAppImageUrl(final String imageUrl) {
		// Each call starts its own thread, so if two downloads overlap, whichever posts last sets
		// the image.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// The Handler was created along with the tile, so this runs on the tile's
					// thread, where the ImageView may be touched.
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void setAppUrl(final String appUrl) {
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
			}
		});
	}
}

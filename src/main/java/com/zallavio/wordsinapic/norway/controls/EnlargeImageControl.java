/*
 * Shows an image full-screen over a dimmed, touch-blocking overlay that is added to a root layout
 * and faded in. The image is either the drawable passed in or the current level's picture read
 * from the cache directory. Tapping the image fades the overlay out and removes it once the
 * animation ends.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.io.File;
import java.util.ArrayList;

public class EnlargeImageControl {

	private Context context;
	private RelativeLayout root;
	private LinearLayout scrollViewContainer;
	private RelativeLayout overlay;

	ArrayList<String> skuList = new ArrayList<String>();
	
	public EnlargeImageControl(Context c, RelativeLayout rlRoot) {
		context = c;
		root = rlRoot;
	}
	
	public void showDialog() {
        showDialog(null);
    }

	public void showDialog(Drawable image) {
		final WordsInAPic wordsInAPic = ((WordsInAPic)context.getApplicationContext());
		
		// Each call builds a new overlay and replaces this field, so removeOverlay acts on the
		// most recently shown one.
		overlay = new RelativeLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		overlay.setClickable(true);
		overlay.setBackgroundColor(0xDD000000);
		overlay.setPadding(10,10,10,10);
		
		ImageView imageView = new ImageView(context);

        int level = wordsInAPic.getLevel();
        if (image != null) {
            imageView.setImageDrawable(image);
        }
		else {
            // For level 7, the cached file read is "level_7.jpg". If that file is missing, the
            // image view stays empty but the overlay is still shown.
            String resourceName = "level_" + level;

            context.getResources().getIdentifier(resourceName, "drawable", "com.zallavio.wordsinapic.norway");

            String levelImageName = "level_" + level + ".jpg";
            File levelImage = new File(context.getCacheDir(), levelImageName);
            if (levelImage.exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(levelImage.getPath()));
            }
        }
		
		overlay.addView(imageView);
		
		LayoutParams imageViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(imageViewLP);
		// The image fills the overlay, so a tap almost anywhere on it closes the dialog.
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeOverlay();
			}
			
		});
		
		root.addView(overlay);
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		
		overlay.startAnimation(anim);
	}
	
	private void removeOverlay() {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal waits for the fade-out to end; before that, the overlay still blocks
				// touches.
				root.removeView(overlay);
			}
		});

		overlay.startAnimation(anim);
	}
}

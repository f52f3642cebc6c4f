/*
 * Builds a full-screen introduction overlay in code, attaches it to a given root layout and pages
 * it through five screens. showDialog must run first: it creates the overlay, a centered panel
 * with a header, a scrolling area (screen title, body text, image) and a next button, records that
 * the introduction was seen, and fades the overlay in. Each button press reaches
 * closeButtonClicked, which advances currentScreen, flips the scrolling area edge-on, swaps in
 * texts and an image chosen by screen number, and flips it back. A press on the fifth screen
 * instead fades the overlay out and removes it from root.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.util.ArrayList;

public class IntroductionControl {
	//The controller of the introduction view
	
	private TextView textViewIntroductionHeader;
	private TextView textViewIntroductionText;
	private Button closeButton;
	private RelativeLayout overlay;	
	private LinearLayout scrollViewContainer;
	
	private ScrollView scrollView;
	private Context context;
	private RelativeLayout root;
	private RelativeLayout purchaseView;
	private ImageView introductionImageView;
    ArrayList<String> skuList = new ArrayList<String> ();
    /**
     * Starts at 1 because showDialog fills in the screen 1 texts; closeButtonClicked keeps it
     * within 1 to 5.
     */
    private int currentScreen = 1;
    
    /**
     * The accelerator drives the first half of the flip (turning away) and the decelerator drives
     * the second half (turning back).
     */
    private Interpolator accelerator = new AccelerateInterpolator();
    private Interpolator decelerator = new DecelerateInterpolator();


	/**
	 * Only stores the context and the parent layout; no views exist until showDialog is called.
	 */
	public IntroductionControl(Context c, RelativeLayout root) {
		context = c;
		this.root = root;
	}
	
	public void showDialog(){
		// Reports an "Introduction" screen view to the analytics tracker on every call.
		EasyTracker.getTracker().sendView("Introduction");
		
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/framd.ttf");

		// The application context must be a WordsInAPic; the introduction is marked as seen as
		// soon as it is shown, not when it is closed.
		WordsInAPic wordsInAPic = ((WordsInAPic)context.getApplicationContext());
		wordsInAPic.setIntroductionSeen();
		
		overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	overlay.setLayoutParams(lp);
		// A clickable overlay consumes touches, so taps do not reach the views in root underneath
		// it.
		overlay.setClickable(true);
		overlay.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background));
		
		// Padding is the scaled density truncated to an int, then multiplied by 10. For example, a
		// density of 1.5 gives (int)1.5 = 1, so the padding is 10 px rather than 15.
		overlay.setPadding((int)(1*context.getResources().getDisplayMetrics().scaledDensity) * 10, (int)(1*context.getResources().getDisplayMetrics().scaledDensity)  * 10, (int)(1*context.getResources().getDisplayMetrics().scaledDensity)  * 10, (int)(1*context.getResources().getDisplayMetrics().scaledDensity)  * 10);

		
		purchaseView = new RelativeLayout(context);
		purchaseView.setPadding((int)(1*context.getResources().getDisplayMetrics().scaledDensity) * 10, (int)(1*context.getResources().getDisplayMetrics().scaledDensity)  * 10, (int)(1*context.getResources().getDisplayMetrics().scaledDensity)  * 10, (int)(1*context.getResources().getDisplayMetrics().scaledDensity)  * 10);
		
    	RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);
		
		textViewIntroductionHeader = new TextView(context);
		textViewIntroductionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewIntroductionHeader.setText(context.getResources().getString(R.string.INTRODUCTION_TITLE));
		textViewIntroductionHeader.setTextColor(Color.WHITE);
		textViewIntroductionHeader.setTypeface(typefaceHeader);
		// Id 1000 is the anchor for the scroll view's BELOW rule, and 1004 on the button is the
		// anchor for its ABOVE rule, so the scrolling area fills the space between the header and
		// the button.
		textViewIntroductionHeader.setId(1000);
		textViewIntroductionHeader.setShadowLayer(1, 1, 1, Color.BLACK);
		
		purchaseView.addView(textViewIntroductionHeader);	      			
		

		closeButton = new Button(context);
		closeButton.setId(1004);
		closeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_small));
		closeButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf"));
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setShadowLayer(1, 1, 1, Color.BLACK);
		closeButton.setText(context.getResources().getString(R.string.INTRODUCTION_NEXT));
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeButtonClicked();
			}

		});
		purchaseView.addView(closeButton);		

    	RelativeLayout.LayoutParams closeButtonLP = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The margin is 5 raw pixels and is not scaled by density; the scroll view padding below
		// is also in raw pixels.
		closeButtonLP.setMargins(0, 5, 0, 0);
		closeButton.setLayoutParams(closeButtonLP);

		scrollView = new ScrollView(context);
		scrollView.setPadding(0, 10, 5, 5);
		scrollView.setId(1003);

    	RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollViewLP.addRule(RelativeLayout.BELOW, 1000);
		scrollViewLP.addRule(RelativeLayout.ABOVE, 1004);
		scrollView.setLayoutParams(scrollViewLP);
		purchaseView.addView(scrollView);		
		
		
		scrollViewContainer = new LinearLayout(context);
		scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
    	RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollViewContainer.setLayoutParams(scrollViewContainerLP);
		scrollView.addView(scrollViewContainer);

		// The field is reassigned here, so the large header created above stays in the panel, but
		// from this point the field refers to this per-screen title. That is the view that
		// closeButtonClicked rewrites.
		textViewIntroductionHeader = new TextView(context);
		textViewIntroductionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		textViewIntroductionHeader.setText(context.getResources().getString(R.string.INTRODUCTION_SCREEN1_TITLE));
		textViewIntroductionHeader.setTextColor(Color.WHITE);
		textViewIntroductionHeader.setTypeface(typefaceHeader);
		textViewIntroductionHeader.setId(1001);
		textViewIntroductionHeader.setShadowLayer(1, 1, 1, Color.BLACK);
		scrollViewContainer.addView(textViewIntroductionHeader);
		
		

		
		textViewIntroductionText = new TextView(context);
		textViewIntroductionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		textViewIntroductionText.setText(context.getResources().getString(R.string.INTRODUCTION_SCREEN1_TEXT));
		textViewIntroductionText.setTextColor(Color.WHITE);
		textViewIntroductionText.setId(1001);
		textViewIntroductionText.setShadowLayer(1, 1, 1, Color.BLACK);
		textViewIntroductionText.setPadding(0, 0, 0, 20);
		scrollViewContainer.addView(textViewIntroductionText);

		

		introductionImageView = new ImageView(context);
		introductionImageView.setAdjustViewBounds(true);
		introductionImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		scrollViewContainer.addView(introductionImageView);
		// The image is a square one third of the screen width; for example, a width of 1080 px
		// gives 360 × 360. No image is set for screen 1.
		LinearLayout.LayoutParams introductionImageViewLP = new LinearLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels / 3, context.getResources().getDisplayMetrics().widthPixels / 3);
		introductionImageView.setLayoutParams(introductionImageViewLP);

		
		// root receives the overlay last, so it is drawn above root's existing children.
		overlay.addView(purchaseView);
		root.addView(overlay);
		
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        // Fill-after keeps the overlay fully opaque once the fade-in ends.
        anim.setFillAfter(true);
        overlay.startAnimation(anim);

		
	}
	
	//Fade out and remove the overlay
	private void removeOverlay(){
        // The fade-out has no fill-after; instead the overlay is detached from root when the
        // animation ends.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);

        anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				root.removeView(overlay);
			}
		});
        
        overlay.startAnimation(anim);
	}
	
	//The close button was clicked: flip to the next screen, or close after the last one
	private void closeButtonClicked(){
		// The check runs before the increment, so a press while screen 5 is showing takes the else
		// branch and closes the overlay.
		if (currentScreen < 5){
			// The counter is advanced immediately, but the listener below reads it only when the
			// first half of the flip ends.
			currentScreen++;
	        // Rotating to 90° turns the scroll view edge-on, so it is invisible. The second
	        // animator then turns it from -90° back to 0°, so the new content appears from the
	        // opposite side. Each half takes 250 ms, 500 ms in all.
	        ObjectAnimator visToInvis = ObjectAnimator.ofFloat(scrollView,
	                "rotationY", 0f, 90f);
	        visToInvis.setDuration(250);
	        visToInvis.setInterpolator(accelerator);
	        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(scrollView,
	                "rotationY", -90f, 0f);
	        invisToVis.setDuration(250);
	        invisToVis.setInterpolator(decelerator);
	        visToInvis.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator anim) {
	    			// Resource names are built from the screen number; for example, screen 3 gives
	    			// "INTRODUCTION_SCREEN3_TITLE" and "INTRODUCTION_SCREEN3_TEXT". getIdentifier
	    			// returns 0 for a missing name, and getString(0) then throws
	    			// Resources.NotFoundException.
	    			String titleKey = "INTRODUCTION_SCREEN" + currentScreen + "_TITLE";
	    			String textKey = "INTRODUCTION_SCREEN" + currentScreen + "_TEXT";
	    			int titleIdentifier = context.getResources().getIdentifier(titleKey, "string", "com.zallavio.wordsinapic.norway");
	    			int textIdentifier = context.getResources().getIdentifier(textKey, "string", "com.zallavio.wordsinapic.norway");
	    			String title = context.getResources().getString(titleIdentifier);
	    			String text = context.getResources().getString(textIdentifier);
	    			
	    			// On the last screen the button label changes from the next label to the close
	    			// label.
	    			if (currentScreen == 5){
	    				closeButton.setText(context.getResources().getString(R.string.INTRODUCTION_CLOSE));
	    			}
	    			
	    			textViewIntroductionHeader.setText(title);
	    			textViewIntroductionText.setText(text);
	    			
	    			// Each screen from 2 to 5 has its own drawable; the image stays empty on
	    			// screen 1 because showDialog never sets one.
	    			if (currentScreen == 2){
	    				introductionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.introduction_step2_image));
	    			} else if (currentScreen == 3){
	    				introductionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.introduction_step3_image));
	    			} else if (currentScreen == 4){
	    				introductionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.introduction_step4_image));
	    			} else if (currentScreen == 5){
	    				introductionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.introduction_step5_image));
	    			}
						

	    	        // The return flip starts only after the content has been swapped while the
	    	        // view is edge-on, so the change is never visible mid-turn.
	    	        invisToVis.start();
	            };
	        });
	        invisToVis.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator anim) {
	                
	            };
	        });
	        visToInvis.start();
	        
		} else {
			// Reached on a press from the fifth screen; the overlay fades out over 500 ms and is
			// then removed from root.
			removeOverlay();
		}

	}
	
	private void flipImageView(final ImageView iv, Bitmap bmp){
		
	}
	

}

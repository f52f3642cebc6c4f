/*
 * Builds the game-complete dialog entirely in code. A dimmed full-screen overlay holds a scroll
 * view with a title, a message, a rate button and a Facebook button. showDialog adds the overlay
 * to the given root layout and fades it in. The two buttons forward their clicks to the optional
 * CompleteControlEventListener. removeOverlay fades the overlay out and detaches it from the root
 * only when that animation ends.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.util.ArrayList;

public class CompleteControl {

	private Context context;
	private RelativeLayout root;
	private LinearLayout scrollViewContainer;
	private RelativeLayout overlay;
	/**
	 * This is optional; while it is null, both buttons do nothing when clicked.
	 */
	private CompleteControlEventListener eventListener;

	ArrayList<String> skuList = new ArrayList<String>();
	
	public CompleteControl(Context c, RelativeLayout rlRoot) {
		context = c;
		root = rlRoot;
	}
	
	public void setEventListener(CompleteControlEventListener listener) {
		eventListener = listener;
	}
	
	public void showDialog() {
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");

		final WordsInAPic wordsInAPic = ((WordsInAPic)context.getApplicationContext());
		
		overlay = new RelativeLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		// Making the overlay clickable means it consumes touches, so the views under the dim
		// background cannot be tapped while it is shown.
		overlay.setClickable(true);
		overlay.setBackgroundColor(0xDD000000);
		
		// The scaled density is truncated to an int, so 2.625 becomes 2 and the 10 dp side padding
		// becomes 20 px. Any density below 1.0 becomes 0, which removes this padding.
		int density = (int)context.getResources().getDisplayMetrics().scaledDensity;
		overlay.setPadding(10 * density, 20 * density, 10 * density, 20 * density);
		
		RelativeLayout purchaseView = new RelativeLayout(context);
		purchaseView.setPadding(10 * density, 10 * density, 10 * density, 10 * density);
		
		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(5, 10, 5, 5);
		// Ids 1001 to 1003 are assigned by hand so that RelativeLayout rules can refer to these
		// views.
		scrollView.setId(1003);
		LayoutParams scrollViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollViewLP.addRule(RelativeLayout.BELOW, 1002);
		scrollView.setLayoutParams(scrollViewLP);
		purchaseView.addView(scrollView);
		
		scrollViewContainer = new LinearLayout(context);
        scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
		LayoutParams scrollViewContainerLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollViewContainer.setLayoutParams(scrollViewContainerLP);
		// A ScrollView takes a single child, so the title, message and buttons are stacked in this
		// vertical container instead.
		scrollView.addView(scrollViewContainer);

		LayoutParams purchaseViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);
		
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.GAME_COMPLETE_TITLE));
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setId(1001);
	    textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);
		
		scrollViewContainer.addView(textViewTitle);

		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(context.getResources().getString(R.string.GAME_COMPLETE_TEXT));
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
	    textViewText.setShadowLayer(1, 1, 1, Color.BLACK);

		scrollViewContainer.addView(textViewText);

		Button rateButton = new Button(context);
		rateButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		rateButton.setTypeface(typefaceHeader);
		rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rateButton.setTextColor(Color.WHITE);
		rateButton.setShadowLayer(1, 1, 1, Color.BLACK);
		rateButton.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_RATE));
		rateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rateButtonClicked();
			}
		});

		scrollViewContainer.addView(rateButton);

		// The layout params are read only after addView, because that is when the LinearLayout
		// gives the button LinearLayout.LayoutParams; before that, this cast has nothing to work
		// on. The margins are raw pixels and are not scaled by density.
		LinearLayout.LayoutParams rateButtonLP = (LinearLayout.LayoutParams)rateButton.getLayoutParams();
		rateButtonLP.topMargin = 20;
		rateButtonLP.bottomMargin = 10;
		rateButton.setLayoutParams(rateButtonLP);

		Button facebookButton = new Button(context);
		facebookButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		facebookButton.setTypeface(typefaceHeader);
		facebookButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		facebookButton.setTextColor(Color.WHITE);
		facebookButton.setShadowLayer(1, 1, 1, Color.BLACK);
		facebookButton.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_FACEBOOK));
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				facebookButtonClicked();
			}
		});

		scrollViewContainer.addView(facebookButton);

		LinearLayout.LayoutParams facebookButtonLP = (LinearLayout.LayoutParams)facebookButton.getLayoutParams();
		facebookButtonLP.bottomMargin = 10;
		facebookButton.setLayoutParams(facebookButtonLP);

		overlay.addView(purchaseView);
		// The overlay is added to the root last, so it draws above the root's existing children.
		root.addView(overlay);
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		// fillAfter keeps the overlay at full opacity once the fade-in ends.
		anim.setFillAfter(true);
		
		overlay.startAnimation(anim);
	}
	
	private void rateButtonClicked() {
		if (eventListener != null) {
			eventListener.rateWordsInAPic();
		}
	}
	
	private void facebookButtonClicked() {
		if (eventListener != null) {
			eventListener.likeOnFacebook();
		}
	}
	
	/**
	 * The view stays attached until the fade-out finishes and is removed in onAnimationEnd, so the
	 * animation can play out.
	 */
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
				root.removeView(overlay);
			}
		});

		overlay.startAnimation(anim);
	}
	
	/**
	 * Implemented by the host to carry out the rate and Facebook actions behind the two buttons.
	 */
	public interface CompleteControlEventListener {
		void rateWordsInAPic();
		void likeOnFacebook();
	}
}

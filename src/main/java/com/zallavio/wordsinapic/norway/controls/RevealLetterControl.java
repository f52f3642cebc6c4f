/*
 * Shows a modal overlay on a caller-supplied RelativeLayout that asks which of three words should
 * get a revealed letter. showDialog builds the title, the message, a scrolling list of three word
 * buttons and a close button, adds them to root and fades the overlay in. A word tap passes its
 * number, 1 to 3, to revealLetterInWord, and close calls revealLetterCanceled. Both paths then go
 * through removeOverlay, which clears the listener and fades the overlay out before removing it
 * from root.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.util.ArrayList;

public class RevealLetterControl {

	private Context context;
	ArrayList<String> skuList = new ArrayList<String>();
	/**
	 * Rebuilt on each showDialog call; removeOverlay acts only on the overlay from the latest
	 * call.
	 */
	private RelativeLayout overlay;
	private RelativeLayout root;
	/**
	 * May be null, since each callback site checks it first; removeOverlay resets it to null.
	 */
	private RevealLetterControlEventListener eventListener; 
	
	public RevealLetterControl(Context c, RelativeLayout root) {
		context = c;
    	this.root = root;
	}	
	
	public void setEventListener(RevealLetterControlEventListener elistener) {
		eventListener = elistener;
	}
	
	/**
	 * Must run on the UI thread, because it changes root. Ids 1001, 1002 and 1004 anchor the
	 * RelativeLayout rules inside purchaseView, and 1003 marks the scroll view.
	 */
	public void showDialog() {
		
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
		// The cast requires the application object to be a WordsInAPic; otherwise it throws
		// ClassCastException before any view is built.
		WordsInAPic applicationContext = (WordsInAPic) context.getApplicationContext();
		
		overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		overlay.setLayoutParams(lp);
		// Clickable, so taps on the dim background stop at the overlay instead of reaching the
		// views under it in root.
		overlay.setClickable(true);
		overlay.setBackgroundColor(0xDD000000);
		// The integer cast truncates the density: 2.75 gives 2, so the 50*scale top and bottom
		// padding is 100 px. Below 1.0 it gives 0, and every scaled padding becomes 0.
		int scale = (int)context.getResources().getDisplayMetrics().scaledDensity;
		overlay.setPadding(10 *scale, 50*scale, 10*scale, 50*scale);
		
		RelativeLayout purchaseView= new RelativeLayout(context);
		purchaseView.setPadding(10*scale, 10*scale, 10*scale, 10*scale);
		RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);
		
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TITLE));
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);		
		purchaseView.addView(textViewTitle);
		
		RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);
		
		
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TEXT));
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1, 1, 1, Color.BLACK);				
		purchaseView.addView(textViewText);
		
		RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams)textViewText.getLayoutParams();
		// Placed directly under the title (1001), with no top margin.
		textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
		textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewText.setLayoutParams(textViewTextLP);
		
		ScrollView scrollView = new ScrollView(context);
		// Raw pixels, not scaled by density.
		scrollView.setPadding(5, 10, 5, 5);
		scrollView.setId(1003);

		// The scroll view is anchored below the text (1002) and above the close button (1004), so
		// long button lists scroll instead of being clipped.
		RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		scrollViewLP.addRule(RelativeLayout.BELOW, 1002);	
		// RelativeLayout resolves this id at layout time, so the close button can be added after
		// the scroll view.
		scrollViewLP.addRule(RelativeLayout.ABOVE, 1004);
		scrollView.setLayoutParams(scrollViewLP);
		purchaseView.addView(scrollView);
		
		Button closeButton = new Button(context);
		closeButton.setId(1004);
		closeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_small));
		closeButton.setTypeface(typefaceHeader);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setShadowLayer(1, 1, 1, Color.BLACK);
		closeButton.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CLOSE));
		closeButton.setOnClickListener(new OnClickListener() {           
			 @Override
			 public void onClick(View v) {   	
				 closeButtonClicked();
			 }
		 });
		purchaseView.addView(closeButton);
		
		RelativeLayout.LayoutParams closeButtonLP = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
		// Pinned to the bottom of purchaseView, so the scroll view fills the space between the
		// message and this button.
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeButton.setLayoutParams(closeButtonLP);
		
		// A ScrollView takes one direct child, so all the word buttons go into this vertical
		// layout.
		scrollViewContainer = new LinearLayout(context);
		scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollViewContainer.setLayoutParams(scrollViewContainerLP);
		scrollView.addView(scrollViewContainer);

		Button word1Button = new Button(context);
		word1Button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		word1Button.setTypeface(typefaceHeader);
		word1Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		word1Button.setTextColor(Color.WHITE);
		word1Button.setShadowLayer(1, 1, 1, Color.BLACK);		
		word1Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD1));
		word1Button.setOnClickListener(new OnClickListener() {           
			 @Override
			 public void onClick(View v) {   	
				 // 1 for the first button; the other two pass 2 and 3 in screen order.
				 selectWord(1);
			 }
		 });		
		scrollViewContainer.addView(word1Button);
		
		LinearLayout.LayoutParams word1ButtonLP = (LinearLayout.LayoutParams)word1Button.getLayoutParams();
		// Only the first button gets a 20 px top gap below the message; each button has 10 px
		// below it.
		word1ButtonLP.topMargin = 20;
		word1ButtonLP.bottomMargin = 10;
		word1Button.setLayoutParams(word1ButtonLP);
		
		Button word2Button = new Button(context);
		word2Button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		word2Button.setTypeface(typefaceHeader);
		word2Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		word2Button.setTextColor(Color.WHITE);
		word2Button.setShadowLayer(1, 1, 1, Color.BLACK);		
		word2Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD2));
		word2Button.setOnClickListener(new OnClickListener() {           
			 @Override
			 public void onClick(View v) {   	
				 selectWord(2);
			 }
		 });		
		scrollViewContainer.addView(word2Button);
		
		LinearLayout.LayoutParams word2ButtonLP = (LinearLayout.LayoutParams)word2Button.getLayoutParams();
		word2ButtonLP.bottomMargin = 10;
		word2Button.setLayoutParams(word2ButtonLP);

		Button word3Button = new Button(context);
		word3Button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		word3Button.setTypeface(typefaceHeader);
		word3Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		word3Button.setTextColor(Color.WHITE);
		word3Button.setShadowLayer(1, 1, 1, Color.BLACK);		
		word3Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD3));
		word3Button.setOnClickListener(new OnClickListener() {           
			 @Override
			 public void onClick(View v) {   	
				 selectWord(3);
			 }
		 });		
		scrollViewContainer.addView(word3Button);
		
		LinearLayout.LayoutParams word3ButtonLP = (LinearLayout.LayoutParams)word3Button.getLayoutParams();
		word3ButtonLP.bottomMargin = 10;
		word3Button.setLayoutParams(word3ButtonLP);
		
		// The overlay holds only purchaseView, and every control sits inside it.
		overlay.addView(purchaseView);
		
		root.addView(overlay);
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		// Keeps full opacity after 500 ms; the fade-out in removeOverlay replaces this animation.
		anim.setFillAfter(true);
		overlay.startAnimation(anim);	
	}
	
	/**
	 * Vertical holder for the word buttons inside the scroll view; reassigned on each showDialog
	 * call.
	 */
	private LinearLayout scrollViewContainer;
	

	/**
	 * Calls the listener before the fade begins; wordNo is 1, 2 or 3, as wired in showDialog.
	 */
	private void selectWord(int wordNo) {	
		if (eventListener != null)
			eventListener.revealLetterInWord(wordNo);
		removeOverlay();
	}	
	
	/**
	 * The view leaves root only at the end of the 500 ms fade, and blocks touches until then.
	 * Taps during the fade reach no listener, so only the first choice reveals a letter.
	 */
	private void removeOverlay() {
		eventListener = null;
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation arg0) { }
			
			@Override
			public void onAnimationRepeat(Animation arg0) { }
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				
				// Called on the UI thread at the end of the fade; the overlay and every button in
				// it leave root together.
				root.removeView(overlay);
			
			}
		});
		overlay.startAnimation(anim);		
	}
	
	/**
	 * The close button leaves the overlay without a letter: the listener hears revealLetterCanceled.
	 */
	private void closeButtonClicked() {
		if (eventListener != null)
			eventListener.revealLetterCanceled();
		removeOverlay();
	}
	
	/**
	 * Implemented by the caller; each method runs on the UI thread in response to a single button
	 * tap.
	 */
	public interface RevealLetterControlEventListener
	{
		public void revealLetterInWord(int wordNo);
		public void revealLetterCanceled();
	}
}

/*
 * Shows a level-complete overlay on top of a caller-supplied RelativeLayout, with a title, a
 * message, three buttons and a row of three coins. showDialog builds the whole view tree, adds it
 * to root and fades it in; two worker threads then time the coin effects, and each posts its view
 * changes back through the Activity's UI thread. Button taps go to the
 * LevelCompleteControlEventListener set by setEventListener. Continue and the friends button also
 * call removeOverlay, which drops the listener and fades the overlay out before taking it off
 * root. The context passed in must be an Activity, because both threads cast it to one.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.app.Activity;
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
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.norway.R;

import java.util.ArrayList;

public class LevelCompleteControl {

	private Context context;
	ArrayList<String> skuList = new ArrayList<String>();
	/**
	 * Rebuilt by each showDialog call; removeOverlay fades and removes only the overlay from the
	 * latest call.
	 */
	private RelativeLayout overlay;
	private RelativeLayout root;
	/**
	 * May stay null, since every callback site checks it first; removeOverlay sets it back to
	 * null.
	 */
	private LevelCompleteControlEventListener eventListener; 
	
	public LevelCompleteControl(Context c, RelativeLayout root) {
		context = c;
    	this.root = root;
	}	
	
	public void setEventListener(LevelCompleteControlEventListener elistener) {
		eventListener = elistener;
	}
	
	/**
	 * Must run on the UI thread, because it adds views to root directly. Views are placed by
	 * RelativeLayout rules that refer to sibling ids, so each id must stay unique within its
	 * parent: purchaseView holds 1001, 1002, 1004 and 1005, while the continue button 1003 sits on
	 * the overlay itself.
	 */
	public void showDialog() {
		
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
		overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		overlay.setLayoutParams(lp);
		// Clickable, so taps on the dimmed area are consumed here instead of reaching the views
		// under it in root.
		overlay.setClickable(true);
		// ARGB: an alpha of 0xDD (221 of 255) over black gives a mostly opaque dim.
		overlay.setBackgroundColor(0xDD000000);
		// The cast truncates the scaled density: 2.75 becomes 2 and 1.5 becomes 1, so a 10*scale
		// padding is 20 px or 10 px. A density below 1 gives 0, and every scale-based margin and
		// padding becomes 0.
		int scale = (int)context.getResources().getDisplayMetrics().scaledDensity;
		overlay.setPadding(10 *scale, 30*scale, 10*scale, 30*scale);
		// Lets children draw into the 30*scale padding band instead of being cut off at its edge.
		overlay.setClipToPadding(false);
		
		RelativeLayout purchaseView= new RelativeLayout(context);
		purchaseView.setPadding(10*scale, 10*scale, 10*scale, 10*scale);
		RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);
		
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_TITLE));
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);		
		purchaseView.addView(textViewTitle);
		
		// addView has already given the view RelativeLayout params, so the cast holds; the rule is
		// added to them and the params are set again.
		RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);
		
		
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_TEXT));
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1, 1, 1, Color.BLACK);				
		purchaseView.addView(textViewText);
		
		RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams)textViewText.getLayoutParams();
		textViewTextLP.topMargin = 10 * scale;
		textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
		textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewText.setLayoutParams(textViewTextLP);
		
		Button checkoutFriendsButton = new Button(context);
		checkoutFriendsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		checkoutFriendsButton.setTypeface(typefaceHeader);
		checkoutFriendsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		checkoutFriendsButton.setId(1004);
		checkoutFriendsButton.setTextColor(Color.WHITE);
		checkoutFriendsButton.setShadowLayer(1, 1, 1, Color.BLACK);		
		checkoutFriendsButton.setText(context.getResources().getString(R.string.LEVEL_COMPLETE_CHECKOUT_FRIENDS));
		checkoutFriendsButton.setOnClickListener(new OnClickListener() {           
			 @Override
			 public void onClick(View v) {   	
				 checkoutFriendsButtonClicked();
			 }
		 });
		
		purchaseView.addView(checkoutFriendsButton);
		
		// Stacked under the message (1002); the brag button in turn stacks under this one through
		// id 1004.
		RelativeLayout.LayoutParams checkoutFriendsButtonLP = (RelativeLayout.LayoutParams)checkoutFriendsButton.getLayoutParams();
		checkoutFriendsButtonLP.addRule(RelativeLayout.BELOW, 1002);
		checkoutFriendsButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		checkoutFriendsButtonLP.topMargin = 20 * scale;
		checkoutFriendsButtonLP.leftMargin = 10 * scale;
		checkoutFriendsButtonLP.rightMargin = 10 * scale;
		checkoutFriendsButtonLP.bottomMargin = 5 * scale;
		checkoutFriendsButton.setLayoutParams(checkoutFriendsButtonLP);
		
		Button bragButton = new Button(context);
		bragButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		bragButton.setTypeface(typefaceHeader);
		bragButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		bragButton.setId(1005);
		bragButton.setTextColor(Color.WHITE);
		bragButton.setShadowLayer(1, 1, 1, Color.BLACK);		
		bragButton.setText(context.getResources().getString(R.string.LEVEL_COMPLETE_SHARE));
		bragButton.setOnClickListener(new OnClickListener() {           
			 @Override
			 public void onClick(View v) {   	
				 bragButtonClicked();
			 }
		 });
		
		purchaseView.addView(bragButton);
		
		RelativeLayout.LayoutParams bragButtonLP = (RelativeLayout.LayoutParams)bragButton.getLayoutParams();
		bragButtonLP.addRule(RelativeLayout.BELOW, 1004);
		bragButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bragButtonLP.leftMargin = 10 * scale;
		bragButtonLP.rightMargin = 10 * scale;
		bragButtonLP.bottomMargin = 5 * scale;
		bragButton.setLayoutParams(bragButtonLP);
		
		// ===== nextButton.
		Button nextButton = new Button(context);
		nextButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		nextButton.setTypeface(typefaceHeader);
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		nextButton.setId(1003);
		nextButton.setTextColor(Color.WHITE);
		nextButton.setShadowLayer(1, 1, 1, Color.BLACK);		
		nextButton.setText(context.getResources().getString(R.string.GAME_CONTINUE));
		nextButton.setOnClickListener(new OnClickListener() {           
			 @Override
			 public void onClick(View v) {   	
				 nextButtonClicked();
			 }
		 });		
		
		// Added to the overlay, not to purchaseView, so ALIGN_PARENT_BOTTOM puts it at the
		// overlay's bottom padding edge and the coin row can anchor above it by id 1003.
		overlay.addView(nextButton);
		
		RelativeLayout.LayoutParams nextButtonLP = (RelativeLayout.LayoutParams)nextButton.getLayoutParams();
		nextButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextButtonLP.leftMargin = 10 * scale;
		nextButtonLP.rightMargin = 10 * scale;
		nextButtonLP.bottomMargin = 10 * scale;
		nextButton.setLayoutParams(nextButtonLP);
		
		// purchaseView is added after the continue button, so it draws over it; the coin row,
		// added later, draws over both.
		overlay.addView(purchaseView);

		// Width of one coin drawable in pixels; it sizes the coin row and sets the pivot of each
		// coin's pop animation.
		final int w = context.getResources().getDrawable(R.drawable.single_coin).getIntrinsicWidth();
		final LinearLayout coinsContainerView = new LinearLayout(context);
		coinsContainerView.setOrientation(LinearLayout.HORIZONTAL);
		
		final ImageView coin1 = new ImageView(context);
		// Starts GONE, so the row shows no coins until the popCoins thread reveals them one at a
		// time.
		coin1.setVisibility(View.GONE);
		coin1.setImageDrawable(context.getResources().getDrawable(R.drawable.single_coin));
		coinsContainerView.addView(coin1);
		LinearLayout.LayoutParams coin1LP = (LinearLayout.LayoutParams)coin1.getLayoutParams();
		// 5 raw pixels, not scaled by density; coin1 and coin2 carry this margin, coin3 does not.
		coin1LP.rightMargin = 5;
		coin1.setLayoutParams(coin1LP);

		final ImageView coin2 = new ImageView(context);
		coin2.setVisibility(View.GONE);
		coin2.setImageDrawable(context.getResources().getDrawable(R.drawable.single_coin));
		coinsContainerView.addView(coin2);
		LinearLayout.LayoutParams coin2LP = (LinearLayout.LayoutParams)coin2.getLayoutParams();
		coin2LP.rightMargin = 5;
		coin2.setLayoutParams(coin2LP);
		
		final ImageView coin3 = new ImageView(context);
		coin3.setVisibility(View.GONE);
		coin3.setImageDrawable(context.getResources().getDrawable(R.drawable.single_coin));
		coinsContainerView.addView(coin3);
		overlay.addView(coinsContainerView);
		
		RelativeLayout.LayoutParams coinsContainerViewLP = (RelativeLayout.LayoutParams)coinsContainerView.getLayoutParams();
		coinsContainerViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Three coins plus the two 5 px margins: with a 48 px coin this is 48*3 + 10 = 154 px.
		coinsContainerViewLP.width = w * 3 + 10;
		coinsContainerViewLP.bottomMargin = 20;
		// Sits just above the continue button (1003), with a 20 raw pixel gap.
		coinsContainerViewLP.addRule(RelativeLayout.ABOVE, 1003);
		coinsContainerView.setLayoutParams(coinsContainerViewLP);
		
		
		// Adding the overlay to root covers the screen at once; the fade that follows starts it at
		// alpha 0.
		root.addView(overlay);
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		// Keeps the overlay at full opacity after 500 ms; removeOverlay later replaces this with
		// its own fade-out.
		anim.setFillAfter(true);
		overlay.startAnimation(anim);	
		
		// Pop the coins in one after another...
		Thread popCoins = new Thread(new Runnable() {
			// Coins appear about 500, 800 and 1100 ms after the thread starts. Each scales from 0
			// to full size over 500 ms, so the third finishes near 1600 ms, before the coin row
			// moves at 2000 ms.
			public void run() {
				
				// An interrupt stops the sequence where it is, and coins not yet shown stay GONE.
				try {
					
					// The pivot is (w/2, w/2), so each coin grows out from its own centre,
					// assuming the coin is square. The animation is built off the UI thread and
					// started on the UI thread, right after the coin is made visible.
					final ScaleAnimation animCoin1 = new ScaleAnimation(0f,1f,0f,1f,(float)w/2,(float)w/2);
					animCoin1.setDuration(500);
					animCoin1.setFillAfter(true);
					
					Thread.sleep(500);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							coin1.setVisibility(View.VISIBLE);
							coin1.startAnimation(animCoin1);
						}
					});
					
					final ScaleAnimation animCoin2 = new ScaleAnimation(0f,1f,0f,1f,(float)w/2,(float)w/2);
					animCoin2.setDuration(500);
					animCoin2.setFillAfter(true);
					
					Thread.sleep(300);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							coin2.setVisibility(View.VISIBLE);
							coin2.startAnimation(animCoin2);
						}
					});
					
					final ScaleAnimation animCoin3 = new ScaleAnimation(0f,1f,0f,1f,(float)w/2,(float)w/2);
					animCoin3.setDuration(500);
					animCoin3.setFillAfter(true);
					
					Thread.sleep(300);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							coin3.setVisibility(View.VISIBLE);
							coin3.startAnimation(animCoin3);
						}
					});
					
				} catch (InterruptedException e1) {
								
				}
			
			} 
		});
		popCoins.start();
		
		// Runs alongside popCoins. After 2000 ms it shrinks the coin row to nothing while moving
		// it toward the top edge, both over 1000 ms, and fill-after leaves it hidden there.
		Thread moveToHud = new Thread(new Runnable() {
			public void run() {
				
				try {
					Thread.sleep(2000);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							coinsToWalletAnimation = new AnimationSet(false); //false means don't share interpolators
							coinsToWalletAnimation.setFillAfter(true);

							ScaleAnimation scale =
									new ScaleAnimation(1, 0, 1, 0);
							// With no pivot given, the scale runs about the row's top-left corner,
							// so the row shrinks toward that corner as it moves.
							scale.setDuration(1000);
							
							// Target point near the top right corner of the screen...
							int xTo = context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDisplayMetrics().widthPixels / 7;
							int yTo = 0;
							
							TranslateAnimation trans =
									new TranslateAnimation(
											TranslateAnimation.ABSOLUTE, 0f,
											TranslateAnimation.ABSOLUTE, (xTo - coinsContainerView.getLeft()),
											TranslateAnimation.ABSOLUTE, 0f,
											TranslateAnimation.ABSOLUTE, (yTo - coinsContainerView.getTop()));
							// The translation is the distance from the row's current left and top,
							// read here after layout, to the target; with yTo at 0 the row rises
							// by its full top offset.
							trans.setDuration(1000);
							coinsToWalletAnimation.addAnimation(scale);
							coinsToWalletAnimation.addAnimation(trans);

							coinsContainerView.startAnimation(coinsToWalletAnimation);
							
						}
					});
				} catch (InterruptedException e) {
								
				}
			
			} 
		});
		moveToHud.start();
		
	}
	
	/**
	 * Assigned on the UI thread by the moveToHud runnable about 2000 ms after each showDialog
	 * call; it is null before that.
	 */
	protected AnimationSet coinsToWalletAnimation;
			
	/**
	 * Listener first, then the fade-out, so loadNextLevel runs while the overlay is still on
	 * screen.
	 */
	private void nextButtonClicked() {	
		if (eventListener != null)
			eventListener.loadNextLevel();
		removeOverlay();
	}	
	
	/**
	 * Both callbacks fire, loadNextLevel and then checkoutFriends, and the overlay goes as it does
	 * on continue, since the next level is already loaded.
	 */
	private void checkoutFriendsButtonClicked() {	
		if (eventListener != null)
			eventListener.loadNextLevel();
		if (eventListener != null) {
			eventListener.checkoutFriends();
		}
		removeOverlay();
	}	
	
	/**
	 * Unlike the other two buttons it leaves the overlay up and the listener set, so
	 * bragLevelComplete fires on every tap until continue or the friends button is chosen.
	 */
	private void bragButtonClicked(){
		if(eventListener != null){
			eventListener.bragLevelComplete();
		}
	}
	
	/**
	 * The overlay leaves root only when the fade ends. Until then it keeps taking touches, but
	 * they reach no listener: the overlay answers only its first choice.
	 */
	private void removeOverlay() {
		eventListener = null;
		// This new animation replaces the fill-after fade-in on the overlay.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation arg0) { }
			
			@Override
			public void onAnimationRepeat(Animation arg0) { }
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				
				// Runs on the UI thread when the fade ends; removing the overlay takes all the
				// buttons and coins inside it off root too.
				root.removeView(overlay);
			
			}
		});
		overlay.startAnimation(anim);		
	}
	
	/**
	 * Implemented by the caller; each method is called from a button tap on the UI thread, before
	 * any fade-out of the overlay starts.
	 */
	public interface LevelCompleteControlEventListener
	{
		public void loadNextLevel();
		public void checkoutFriends();
		public void bragLevelComplete();
	}
}

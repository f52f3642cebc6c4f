/*
 * Builds a full-screen dimmed dialog in code on top of a caller-supplied RelativeLayout, with a
 * title, a message and two buttons, and reports which button was tapped. The constructor only
 * stores the texts; nothing appears until showDialog adds the overlay to root and fades it in. A
 * tap on either button calls the listener's complete, with true for the yes button or false for
 * the no button. removeOverlay then clears the listener and fades the overlay out, detaching it
 * from root when the fade ends. Set the listener before the first tap, since a choice made with no
 * listener reaches nobody.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.norway.R;

import java.util.ArrayList;

public class SponsoredImageCompleteControl {

    private Context context;
    private RelativeLayout root;
    private String title;
    private String message;
    private String yesText;
    private String noText;
    /**
     * Cleared after the first choice, so one shown dialog reports at most one choice; showing it
     * again needs a new call to setEventListener.
     */
    private SponsoredImageCompleteControlEventListener eventListener;
    /**
     * Created anew by each showDialog call; removeOverlay fades and detaches whichever overlay was
     * made last.
     */
    private RelativeLayout overlay;
    ArrayList<String> skuList = new ArrayList<String>();
    protected AnimationSet coinsToWalletAnimation;

    public SponsoredImageCompleteControl (Context context, RelativeLayout root, String title, String message, String yesText, String noText) {
        this.context = context;
        this.root = root;
        this.title = title;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    public void setEventListener(SponsoredImageCompleteControlEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void showDialog() {
        // Loaded from the app's assets on each call and shared by the title and both buttons; if
        // the asset is missing, createFromAsset throws before any view is added.
        Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");

        overlay = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        overlay.setLayoutParams(lp);
        // Being clickable, the overlay takes taps that miss the buttons, so views under it in root
        // do not receive them.
        overlay.setClickable(true);
        // ARGB colour: alpha 0xdd out of 0xff, black at about 87% opacity.
        overlay.setBackgroundColor(0xdd000000);
        // Pixels per scaled unit, truncated: a scaledDensity of 2.625 gives 2, so the 10-unit
        // padding below is 20 pixels. It follows the user's font scale as well as screen density.
        int dp = (int)(1 * context.getResources().getDisplayMetrics().scaledDensity);
        overlay.setPadding(dp*10, dp*30, dp*10, dp*30);
        overlay.setClipToPadding(false);

        // Holds the title and message; it fills the overlay and has no background of its own.
        RelativeLayout purchaseView = new RelativeLayout(context);
        purchaseView.setPadding(dp*10, dp*10, dp*10, dp*10);
        RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        purchaseView.setLayoutParams(purchaseViewLP);

        TextView textViewTitle = new TextView(context);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        textViewTitle.setText(title);
        textViewTitle.setTextColor(Color.WHITE);
        textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewTitle.setTypeface(typefaceHeader);
        // The fixed ids let sibling rules refer to views: the message sits BELOW 1001 and the no
        // button ABOVE 1003.
        textViewTitle.setId(1001);
        textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        purchaseView.addView(textViewTitle);
        // addView gave the view RelativeLayout.LayoutParams, so the cast holds; rules are added to
        // them and set back.
        RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();
        textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewTitle.setLayoutParams(textViewTitleLP);

        TextView textViewText = new TextView(context);
        textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textViewText.setText(message);
        textViewText.setTextColor(Color.WHITE);
        textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewText.setId(1002);
        textViewText.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        purchaseView.addView(textViewText);
        RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams) textViewText.getLayoutParams();
        textViewTextLP.topMargin = dp*10;
        textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
        textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewText.setLayoutParams(textViewTextLP);

        Button goToTargetButton = new Button(context);
        goToTargetButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        goToTargetButton.setTypeface(typefaceHeader);
        goToTargetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        goToTargetButton.setId(1003);
        goToTargetButton.setTextColor(Color.WHITE);
        goToTargetButton.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        goToTargetButton.setText(yesText);
        goToTargetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTarget();
            }
        });
        // Both buttons are children of the overlay, not of purchaseView, so they sit against the
        // overlay's bottom edge inside its 30-unit bottom padding.
        overlay.addView(goToTargetButton);
        RelativeLayout.LayoutParams goToTargetButtonLP = (RelativeLayout.LayoutParams) goToTargetButton.getLayoutParams();
        goToTargetButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        goToTargetButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        goToTargetButtonLP.leftMargin = dp*10;
        goToTargetButtonLP.rightMargin = dp*10;
        goToTargetButtonLP.bottomMargin = dp*10;
        goToTargetButton.setLayoutParams(goToTargetButtonLP);

        Button closeAdButton = new Button(context);
        closeAdButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        closeAdButton.setTypeface(typefaceHeader);
        closeAdButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeAdButton.setId(1004);
        closeAdButton.setTextColor(Color.WHITE);
        closeAdButton.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        closeAdButton.setText(noText);
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        overlay.addView(closeAdButton);
        RelativeLayout.LayoutParams closeAdButtonLP = (RelativeLayout.LayoutParams) closeAdButton.getLayoutParams();
        // Stacks the no button directly above the yes button, 5 units apart, so the yes button is
        // the lowest.
        closeAdButtonLP.addRule(RelativeLayout.ABOVE, 1003);
        closeAdButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        closeAdButtonLP.leftMargin = dp*10;
        closeAdButtonLP.rightMargin = dp*10;
        closeAdButtonLP.bottomMargin = dp*5;
        closeAdButton.setLayoutParams(closeAdButtonLP);

        // Added after the buttons, so it is drawn over them.
        overlay.addView(purchaseView);

        root.addView(overlay);

        // Fades from clear to opaque over 500 ms; setFillAfter keeps the final opacity once the
        // animation ends.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        overlay.startAnimation(anim);
    }

    /**
     * Reports the yes choice before removeOverlay clears the listener; in the other order the
     * report would be lost.
     */
    private void goToTarget() {
        if (eventListener!= null)
            eventListener.complete(true);
        removeOverlay();
    }

    /**
     * Same as goToTarget but reports false.
     */
    private void closeAd() {
        if (eventListener!= null)
            eventListener.complete(false);
        removeOverlay();
    }

    private void removeOverlay() {
        // Taps during the fade reach no listener: it hears only the first choice.
        eventListener = null;
        // Fades from opaque to clear over 500 ms; the view leaves root when the fade ends.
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
                // Removing on animation end, not at once, lets the fade-out play; a second tap
                // during the fade reports nothing and starts another fade.
                root.removeView(overlay);
            }
        });
        overlay.startAnimation(anim);
    }


    /**
     * complete receives true when the yes button was tapped and false for the no button.
     */
    public interface SponsoredImageCompleteControlEventListener {
        void complete(boolean goToTarget);
    }
}

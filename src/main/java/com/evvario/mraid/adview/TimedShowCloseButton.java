package com.evvario.mraid.adview;

import android.os.Handler;
import android.view.View;

/**
 * Shows an interstitial's close button once the given number of seconds has passed, on the
 * handler's thread.
 */
public class TimedShowCloseButton {

    private final Handler handler;
    private final View closeButton;
    private final int seconds;

    public TimedShowCloseButton(Handler handler, View closeButton, int seconds) {
        this.handler = handler;
        this.closeButton = closeButton;
        this.seconds = seconds;
    }

    public void start() {
        // The 1000L makes the product a long, so a large seconds value cannot overflow int. Each
        // call to start posts one more show.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        }, seconds * 1000L);
    }
}

package com.evvario.mraid.adview;

import android.os.Handler;
import android.view.View;

/**
 * Closes an interstitial once the given number of seconds has passed, by clicking its close
 * button on the handler's thread, so an auto close does what a tap on the button does.
 */
public class CloseVisibilityTimer {

    private final Handler handler;
    private final int seconds;
    private final View closeButton;

    public CloseVisibilityTimer(Handler handler, int seconds, View closeButton) {
        this.handler = handler;
        this.seconds = seconds;
        this.closeButton = closeButton;
    }

    public void start() {
        // The delay is computed in long arithmetic, so 5 seconds gives 5000 ms. Zero or less
        // clicks as soon as the handler gets to it. The runnable holds closeButton until it fires.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.performClick();
            }
        }, seconds * 1000L);
    }
}

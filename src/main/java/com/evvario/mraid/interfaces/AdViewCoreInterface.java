package com.evvario.mraid.interfaces;

import android.content.Context;

import com.evvario.mraid.adview.DisplayController;

/**
 * What AdActivity needs of the ad view it shows expanded.
 */
public interface AdViewCoreInterface {

    /** Makes the given context (the expanding activity) the one the ad view works in. */
    public void switchContext(Context context);

    /**
     * Handed to AdActivity while the ad view is shown expanded.
     */
    public DisplayController getDisplayController();

    /** Runs the script in the ad's page, e.g. "mraid.close();". */
    public void injectJavaScript(String script);
}

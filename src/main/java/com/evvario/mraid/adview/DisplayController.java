package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * The display side of an ad view's MRAID: tells the ad its new size when the screen rotates (while
 * the view is attached), and applies the ad's orientation properties
 * (mraid.setOrientationProperties) to the activity that shows the ad expanded.
 */
public class DisplayController {

    private final AdViewCore adView;
    private Context context;
    private OrientationEventListener orientationListener;
    /**
     * -1 is never a display rotation (those are 0 to 3), so the first event always reports a size.
     */
    private int lastRotation = -1;

    private boolean allowOrientationChange = true;
    private String forceOrientation = "none";

    DisplayController(AdViewCore adView, Context context) {
        this.adView = adView;
        this.context = context;
    }

    void setContext(Context context) {
        this.context = context;
    }

    void startOrientationListener() {
        if (orientationListener == null) {
            // The callback reads the context field when it fires, so a later setContext changes
            // which display and resources it uses.
            orientationListener = new OrientationEventListener(context) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // The sensor reports small tilts too. Only a change of display rotation
                    // reaches the ad.
                    int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation();
                    if (rotation != lastRotation) {
                        lastRotation = rotation;
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        // The size is sent in dp. For example, 720 px at density 2.0 gives 360,
                        // and the cast truncates any fraction.
                        adView.injectJavaScript("mraid.fire('sizeChange',["
                                + (int) (metrics.widthPixels / metrics.density) + ","
                                + (int) (metrics.heightPixels / metrics.density) + "]);");
                    }
                }
            };
        }
        // The listener is enabled on every call, even when it already exists.
        orientationListener.enable();
    }

    public void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    void setOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
    }

    /**
     * A forced orientation wins; otherwise a disallowed change locks the current orientation, and
     * an allowed one leaves it to the sensor. Only an activity's orientation can be set.
     */
    public void executeRotationProperties() {
        // Without an activity context nothing is applied, and the stored properties wait for the
        // next call.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if ("portrait".equals(forceOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(forceOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (!allowOrientationChange) {
            // This locks to the orientation the activity is in now. Any configuration other than
            // landscape counts as portrait.
            boolean landscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}

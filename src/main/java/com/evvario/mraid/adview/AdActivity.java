/*
 * Shows an expanded ad full screen by taking over the frame that AdViewCore keeps for expansion.
 * onCreate looks up the ad view in that frame by the ID passed in the intent, moves the view onto
 * this activity's context and makes the frame the content. If the frame or the view is missing, it
 * reports the error and finishes. The back key asks the ad's MRAID script to close before normal
 * back handling runs.
 */
package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evvario.mraid.interfaces.AdViewCoreInterface;

public class AdActivity extends Activity {

    private AdViewCoreInterface adView;
    private Context oldContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // The frame comes from static state in AdViewCore, so it must be set before this activity
        // starts, or the activity finishes at once.
        ViewGroup expandedFrame = AdViewCore.getExpandedFrame();

        if (expandedFrame == null) {
            errorMessage("Couldn't attach ad parent to expand activity");
            finish();
            return;
        }

        if ( expandedFrame.getChildAt(0) != null ) {
            expandedFrame.getChildAt(0).bringToFront();
        }

        // fetch the adView instance and switch the context
        Intent intent = getIntent();
        // If the intent has no "AdViewID" extra, ID 1 is looked up.
        adView = (AdView) expandedFrame.findViewById(intent.getIntExtra("AdViewID", 1));

        if (adView == null) {
            errorMessage("Couldn't find ad to expand. Did you forget to set a view ID?");
            finish();
            return;
        }

        // The ad view is moved to this activity before the frame becomes its content, and rotation
        // settings are applied last.
        adView.switchContext(this);

        setContentView(expandedFrame);

        adView.getDisplayController().executeRotationProperties();
    }

    /**
     * The log records the specific cause, while the user sees only a generic toast.
     */
    private void errorMessage(String msg) {
        Log.e("MRAID", msg);
        Toast.makeText(AdActivity.this, "Failed to expand ad", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK) {
            // super still runs afterwards, so the default back handling happens along with the
            // MRAID close.
            adView.injectJavaScript("mraid.close();");
        }

        return super.onKeyDown(keyCode, event);
    }
}

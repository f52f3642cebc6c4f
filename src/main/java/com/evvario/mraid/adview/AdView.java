/*
 * Subclass of AdViewCore that adds interstitial display, overlay sizing settings and request
 * auto-detection. showInterstitial reads the interstitial fields set through the setters, then
 * openInterstitialForm lifts the view out of its parent into a full-screen RelativeLayout with a
 * close button and optional timers. AutoDetectParameters fills the SDK version and user agent of
 * adserverRequest, caching them in the AutoDetectParameters singleton so later views reuse them.
 * Overlay values live in a lazily created OverlayConfig.
 */
package com.evvario.mraid.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evvario.android.evvarioAPI.Evvario;

@SuppressLint("NewApi")

public class AdView  extends AdViewCore{

    public AdView(Context context) {
        super(context);
    }

    /**
     * Of the constructors in this class, only this one runs AutoDetectParameters itself.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AutoDetectParameters(context);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdView(Context context, String zone, String publisherId, AdServerRequest adServerRequest) {
        super(context, zone, publisherId, adServerRequest);
    }

    protected AdView(Context context, boolean flag, AdViewCore adviewcore){
        super(context, flag, adviewcore);
    }


    public void setJSONUtilityInterface(JSONUtilityInterface jsonUtilityInterface){
        super.setJSONUtilityInterface(jsonUtilityInterface);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The orientation listener is stopped before the superclass detaches, so it does not
        // outlive the view.
        mDisplayController.stopOrientationListener();
        super.onDetachedFromWindow();
    }


    /*
    * Interstitial parameters
    */
    private Integer showCloseButtonTime;
    /**
     * Null or negative means no auto-close timer; see openInterstitialForm.
     */
    private Integer autoCloseInterstitialTime;
    /**
     * Null is read as true, which keeps the status bar shown.
     */
    private Boolean isShowPhoneStatusBar;
    /**
     * When null, a default button is built, centred at the bottom of the wrapper.
     */
    private Button closeButton;
    private String adType;

    /**
     * The interstitial fields must be set before this call, since they are read once here.
     */
    public void showInterstitial(){
        if(Evvario.getInstance() != null){
            // Registers only when the Evvario singleton exists; the campaign argument is a fixed
            // label.
            Evvario.getInstance().registerAdView(getZone(), "CampaignID");
        }

        // Lets InterstitialClose act; it does nothing until this flag is set.
        isInterstitial = true;

        openInterstitialForm(getContext(), showCloseButtonTime, autoCloseInterstitialTime,
                isShowPhoneStatusBar, this, closeButton);
    }


    private void openInterstitialForm(Context context, Integer showCloseButtonTimeInput,
                                      Integer autoCloseInputTime, Boolean isShowPhoneStatusBarInput,
                                      AdView adView, Button closeButtonInput){
        if(getAdExpandListener() != null){
            getAdExpandListener().onExpand();
        }else{
            Log.w("MRAID", "No Expand listener set");
        }
        // Normalised to 0, which skips the auto-close timer below.
        if(autoCloseInputTime == null || autoCloseInputTime < 0 ) autoCloseInputTime = 0;
        if(isShowPhoneStatusBarInput == null) isShowPhoneStatusBarInput = true;

        parentView = (ViewGroup) adView.getParent();
        // A view can have only one parent, so it must be removed before mainLayout adds it, or
        // Android throws IllegalStateException.
        if (parentView != null)
            parentView.removeView(adView);

        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final RelativeLayout mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(param);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adView.setLayoutParams(params);
        mainLayout.addView(adView);

        if(closeButtonInput == null){
            closeButtonInput = new Button(context);
            RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            closeParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            closeParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            closeButtonInput.setLayoutParams(closeParam);
        }

        closeButtonInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(getAdExpandListener() != null){
                    getAdExpandListener().onClose();
                }

                // Closing empties and hides the wrapper, and resets the system UI flags to
                // LAYOUT_STABLE, which drops any FULLSCREEN flag set on open.
                mainLayout.removeAllViews();
                mainLayout.setVisibility(View.INVISIBLE);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                    parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }});
        // The button starts hidden; when showCloseButtonTime is null it stays hidden unless the
        // auto-close timer changes it.
        closeButtonInput.setVisibility(View.INVISIBLE);
        mainLayout.addView(closeButtonInput);

        if(showCloseButtonTimeInput != null){
            // Negative keeps the button hidden, zero shows it at once, and a positive value, such
            // as 5, passes the delay to TimedShowCloseButton on handler.
            if(showCloseButtonTimeInput < 0 ){
                closeButtonInput.setVisibility(View.INVISIBLE);
            }else if(showCloseButtonTimeInput <= 0){
                closeButtonInput.setVisibility(View.VISIBLE);
            }else {
                closeButtonInput.setVisibility(View.INVISIBLE);
                TimedShowCloseButton countDown = new TimedShowCloseButton(handler, closeButtonInput, showCloseButtonTimeInput);
                countDown.start();
            }
        }

        // A timer runs only for a positive value: 0 from normalisation never starts one.
        if(autoCloseInputTime > 0){
            CloseVisibilityTimer autoCloseThread = new CloseVisibilityTimer(handler, autoCloseInputTime, closeButtonInput);
            autoCloseThread.start();
        }

        // The wrapper is added last, so the ad view and button are already in it when it appears.
        // The status bar is hidden only when the caller asked for it to be hidden.
        if (parentView != null){
            parentView.addView(mainLayout);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && !isShowPhoneStatusBarInput){
                parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }


	/*
    * AdServer Parameters exposed to Mads
	* */

    public void setUA(String UA){
        // Writes straight into the shared request, so it should run before AutoDetectParameters if
        // it is to win; that method only fills a null user agent.
        adserverRequest.setUseragent(UA);
    }

    public String getUA(){
        return (adserverRequest.getUseragent());
    }


    /*
    * Interstitial parameter getters/setters
    */

    public Integer getShowCloseButtonTime() {
        return showCloseButtonTime;
    }

    public void setShowCloseButtonTime(Integer showCloseButtonTime) {
        this.showCloseButtonTime = showCloseButtonTime;
    }

    public Integer getAutoCloseInterstitialTime() {
        return autoCloseInterstitialTime;
    }

    public void setAutoCloseInterstitialTime(Integer autoCloseInterstitialTime) {
        this.autoCloseInterstitialTime = autoCloseInterstitialTime;
    }

    public Boolean getIsShowPhoneStatusBar() {
        return isShowPhoneStatusBar;
    }

    public void setIsShowPhoneStatusBar(Boolean isShowPhoneStatusBar) {
        this.isShowPhoneStatusBar = isShowPhoneStatusBar;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public void setCloseButton(Button closeButton) {
        this.closeButton = closeButton;
    }

    /**
     * Kept locally for the getter and also forwarded to setAdtype for the core.
     */
    public void setMadsAdType(String adType){
        this.adType = adType;
        setAdtype(adType);
    }

    public String getMadsAdType(){
        return this.adType;
    }


    @Override
    protected void InterstitialClose(){
        if(isInterstitial){
            // Posted through handler so the visibility change runs on that handler's thread, not
            // the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(INVISIBLE);
                }
            });
        }
    }

    @Override
    protected void AutoDetectParameters(Context context){
        super.AutoDetectParameters(context);
        // Only null request fields are filled, so values set beforehand are kept. The first view
        // to detect a value stores it in the singleton and later views copy it from there.
        if(adserverRequest != null){
            AutoDetectParameters autoDetectParameters = AutoDetectParameters.getInstance();

            //SDKVersion
            if (adserverRequest.getSDKVersion() == null){
                if (autoDetectParameters.getVersion() == null){
                    try{
                        String version = "4.3.4";
                        if (version != null && version.length() > 0){
                            adserverRequest.setSDKVersion(version);
                            autoDetectParameters.setVersion(version);
                        }
                    }catch (Exception e){
                        Log.e("MRAID", "sdkversion " + e.getMessage());
                    }
                }else{
                    adserverRequest.setSDKVersion(autoDetectParameters.getVersion());
                }
            }

            //UA
            if (adserverRequest.getUseragent() == null){
                if (autoDetectParameters.getUa() == null){
                    // An empty or null user agent is neither stored in the request nor cached, so
                    // the next view tries again.
                    String ua = getSettings().getUserAgentString();
                    if (ua != null && ua.length() > 0){
                        adserverRequest.setUseragent(ua);
                        autoDetectParameters.setUa(ua);
                    }
                }else{
                    adserverRequest.setUseragent(autoDetectParameters.getUa());
                }
            }
        }
    }

    private OverlayConfig overlayConfig = null;

    /**
     * Defaults are centre alignment, top position and zero width and height.
     */
    public class OverlayConfig {
        String alignment = "center";
        String position = "top";
        Float width = 0f;
        Float height = 0f;

        public String getAlignment() {
            return alignment;
        }

        public void setAlignment(String alignment) {
            this.alignment = alignment;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public Float getWidth() {
            return width;
        }

        public void setWidth(Float width) {
            this.width = width;
        }

        public Float getHeight() {
            return height;
        }

        public void setHeight(Float height) {
            this.height = height;
        }
    }

    public void initOverlayView() {
        // Replaces any existing config, resetting all four values to their defaults.
        this.overlayConfig = new OverlayConfig();
    }

    public OverlayConfig getOverlayConfig() {
        return overlayConfig;
    }

    public void setOverlayAlignment(String alignment) {
        // Each overlay setter creates the config on first use, so no initOverlayView call is
        // needed first.
        if(overlayConfig == null) overlayConfig = new OverlayConfig();
        overlayConfig.setAlignment(alignment);
    }

    public  String getOverlayAlignment(){
        // String getters give null while no config exists, and the size getters give 0.
        return (overlayConfig!=null?overlayConfig.getAlignment():null);
    }

    public void setOverlayPosition(String position) {
        if(overlayConfig == null) overlayConfig = new OverlayConfig();
        overlayConfig.setPosition(position);
    }
    public  String getOverlayPosition(){
        return (overlayConfig!=null?overlayConfig.getPosition():null);
    }

    public void setOverlayWidth(Float width) {
        if(overlayConfig == null) overlayConfig = new OverlayConfig();
        overlayConfig.setWidth(width);
    }

    public Float getOverlayWidth() {
        return (overlayConfig!=null?overlayConfig.getWidth():Float.valueOf(0f));
    }

    public void setOverlayHeight(Float height) {
        if(overlayConfig == null) overlayConfig = new OverlayConfig();
        overlayConfig.setHeight(height);
    }

    public Float getOverlayHeight() {
        return (overlayConfig!=null?overlayConfig.getHeight():Float.valueOf(0f));
    }
}

package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evvario.mraid.interfaces.AdViewCoreInterface;

/**
 * The MRAID ad view: update() fetches an ad for the view's zone from the ad server off the UI
 * thread and loads it with a small mraid object (expand, close, setOrientationProperties, events)
 * whose calls come back through the "mraidBridge" JavaScript interface. An expanded ad moves into
 * the expanded frame that AdActivity shows; mraid.close() puts it back.
 */
public class AdViewCore extends WebView implements AdViewCoreInterface {

    /** How an update() went: begin, then end (an ad is loaded), noad or error. */
    public interface OnAdDownload {
        public void begin(AdView sender);
        public void end(AdView sender);
        public void error(AdView sender, String error);
        public void noad(AdView sender);
    }

    public interface OnAdExpandListener {
        public void onExpand();
        public void onClose();
    }

    /**
     * ready is fired from a zero-delay timeout, so it runs after the ad's own script has
     * registered its listeners. fire copies the listener list, so a listener that removes itself
     * does not make the next one be skipped. removeEventListener walks backward so that splicing
     * keeps the indices valid, and with no function it drops every listener for the event.
     */
    private static final String MRAID_JS = "var mraid=window.mraid={state:'default',listeners:{},"
            + "getVersion:function(){return '2.0';},getState:function(){return mraid.state;},"
            + "isViewable:function(){return mraid.state!='hidden';},"
            + "addEventListener:function(e,f){(mraid.listeners[e]=mraid.listeners[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){var l=mraid.listeners[e]||[];"
            + "for(var i=l.length-1;i>=0;i--)if(!f||l[i]==f)l.splice(i,1);},"
            + "fire:function(e,a){var l=(mraid.listeners[e]||[]).slice();"
            + "for(var i=0;i<l.length;i++)l[i].apply(null,a);},"
            + "setState:function(s){mraid.state=s;mraid.fire('stateChange',[s]);},"
            + "expand:function(){mraidBridge.expand();},close:function(){mraidBridge.close();},"
            + "setOrientationProperties:function(p){mraidBridge.setOrientationProperties("
            + "p.allowOrientationChange!==false,p.forceOrientation||'none');}};"
            + "setTimeout(function(){mraid.fire('ready',[]);},0);";

    /** The frame the expanded ad sits in while AdActivity shows it; null when none is expanded. */
    private static ViewGroup expandedFrame;

    protected Handler handler;
    protected ViewGroup parentView;
    protected boolean isInterstitial;
    protected AdServerRequest adserverRequest;
    protected DisplayController mDisplayController;

    private String zone;
    private String publisherId;
    private String adType;
    private JSONUtilityInterface jsonUtilityInterface;
    private OnAdDownload onAdDownload;
    private OnAdExpandListener adExpandListener;

    /** MRAID state: loading, default, expanded or hidden. */
    private String state = "loading";
    private Context originalContext;
    private Context currentContext;
    /**
     * These record where the ad sat before expanding, so close can put it back at the same index
     * with the same layout params.
     */
    private ViewGroup collapsedParent;
    private int collapsedIndex;
    private ViewGroup.LayoutParams collapsedParams;

    public AdViewCore(Context context) {
        super(context);
        init(context, null, null, null);
    }

    /** The zone may come from the layout's "zone" attribute. */
    public AdViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The zone attribute is read with no namespace, as a plain zone="..." in the layout.
        init(context, attrs == null ? null : attrs.getAttributeValue(null, "zone"), null, null);
    }

    public AdViewCore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs == null ? null : attrs.getAttributeValue(null, "zone"), null, null);
    }

    public AdViewCore(Context context, String zone, String publisherId,
                      AdServerRequest adServerRequest) {
        super(context);
        init(context, zone, publisherId, adServerRequest);
    }

    /**
     * A view for the same ad as the given one: same zone, publisher, request and listeners. When
     * expanded is true it starts in the expanded state, so its close removes it and ends the
     * expanding activity.
     */
    protected AdViewCore(Context context, boolean expanded, AdViewCore adViewCore) {
        super(context);
        init(context, adViewCore.zone, adViewCore.publisherId, adViewCore.adserverRequest);
        adType = adViewCore.adType;
        jsonUtilityInterface = adViewCore.jsonUtilityInterface;
        onAdDownload = adViewCore.onAdDownload;
        adExpandListener = adViewCore.adExpandListener;
        if (expanded) {
            state = "expanded";
        }
    }

    private void init(Context context, String zone, String publisherId, AdServerRequest request) {
        this.zone = zone;
        this.publisherId = publisherId;
        adserverRequest = request != null ? request : new AdServerRequest();
        // new Handler() binds to the looper of the thread that builds the view. Update results and
        // bridge calls are posted back to that thread.
        handler = new Handler();
        originalContext = context;
        currentContext = context;
        mDisplayController = new DisplayController(this, context);
        getSettings().setJavaScriptEnabled(true);
        // The bridge is added before any ad loads, so the injected mraid object always finds
        // mraidBridge.
        addJavascriptInterface(new MraidBridge(), "mraidBridge");
    }

    /**
     * The core detects no request parameter of its own; AdView detects the user agent and the
     * SDK version.
     */
    protected void AutoDetectParameters(Context context) {
    }

    public String getZone() {
        return zone;
    }

    public void setAdtype(String adType) {
        this.adType = adType;
    }

    /** With a JSON utility, ad requests and replies go through it (see ContentManager). */
    public void setJSONUtilityInterface(JSONUtilityInterface jsonUtilityInterface) {
        this.jsonUtilityInterface = jsonUtilityInterface;
    }

    public void setOnAdDownload(OnAdDownload onAdDownload) {
        this.onAdDownload = onAdDownload;
    }

    public OnAdExpandListener getAdExpandListener() {
        return adExpandListener;
    }

    public void setAdExpandListener(OnAdExpandListener adExpandListener) {
        this.adExpandListener = adExpandListener;
    }

    public static ViewGroup getExpandedFrame() {
        return expandedFrame;
    }

    public DisplayController getDisplayController() {
        return mDisplayController;
    }

    public void switchContext(Context context) {
        currentContext = context;
        mDisplayController.setContext(context);
    }

    public void injectJavaScript(final String script) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // loadUrl has to run on the view's thread, and callers such as the orientation
                // listener may be on another one.
                loadUrl("javascript:" + script);
            }
        });
    }

    /**
     * Requests an ad for the zone. begin is reported at once; end, noad or error follow on the UI
     * thread once the server has answered.
     */
    public void update() {
        // The URL is built now, with whatever user agent and SDK version are set at this moment.
        final ContentManager.ContentParameters parameters = new ContentManager.ContentParameters(
                adserverRequest.createURL(zone), zone, publisherId, adType,
                adserverRequest.getUseragent(), adserverRequest.getSDKVersion());
        // This is captured before the thread starts, so a later setJSONUtilityInterface does not
        // change a request already under way.
        final JSONUtilityInterface jsonUtility = jsonUtilityInterface;
        // Only an AdView can update, because every callback is given an AdView.
        final AdView sender = (AdView) this;
        if (onAdDownload != null) {
            onAdDownload.begin(sender);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network call runs on this worker thread. The result and any failure both
                    // go back through handler.
                    final AdServerResponse response = ContentManager.getContent(parameters, jsonUtility);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.hasAd()) {
                                if (onAdDownload != null) {
                                    onAdDownload.noad(sender);
                                }
                                return;
                            }
                            // The state becomes default before loading, so an expand the ad calls
                            // right away is accepted.
                            state = "default";
                            // The mraid script comes before the ad, so mraid exists when the ad's
                            // script runs. The base URL resolves the ad's relative links.
                            loadDataWithBaseURL(AdServerRequest.AD_SERVER_URL,
                                    "<script>" + MRAID_JS + "</script>" + response.ad,
                                    "text/html", "UTF-8", null);
                            if (onAdDownload != null) {
                                onAdDownload.end(sender);
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onAdDownload != null) {
                                // String.valueOf turns a null message into "null", so error never
                                // gets null.
                                onAdDownload.error(sender, String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** What mraid.close() does to an ad that is not expanded; AdView narrows it to interstitials. */
    protected void InterstitialClose() {
        // INVISIBLE keeps the view's space in its parent's layout.
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This runs on every attach, and the listener is built only once.
        mDisplayController.startOrientationListener();
    }

    private void setState(String state) {
        this.state = state;
        // The JavaScript state follows the native one and fires stateChange in the ad.
        injectJavaScript("mraid.setState('" + state + "');");
    }

    /** Moves the ad from its parent into the expanded frame and opens AdActivity to show it. */
    private void expand() {
        // Expanding works only from default. Calls while loading, hidden or already expanded do
        // nothing.
        if (!"default".equals(state)) {
            return;
        }
        // The intent carries the view's ID, so a view without one is given a fresh one.
        if (getId() == NO_ID) {
            setId(generateViewId());
        }
        collapsedParent = (ViewGroup) getParent();
        if (collapsedParent != null) {
            collapsedIndex = collapsedParent.indexOfChild(this);
            collapsedParams = getLayoutParams();
            // A view can have only one parent, so it is removed before the frame adds it.
            collapsedParent.removeView(this);
        }
        expandedFrame = new FrameLayout(getContext());
        expandedFrame.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setState("expanded");
        if (adExpandListener != null) {
            adExpandListener.onExpand();
        }
        Intent intent = new Intent(getContext(), AdActivity.class);
        intent.putExtra("AdViewID", getId());
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }

    /**
     * An expanded ad goes back where it was and its activity ends; an ad in its default state is
     * closed as an interstitial.
     */
    private void close() {
        if ("expanded".equals(state)) {
            ViewGroup frame = (ViewGroup) getParent();
            if (frame != null) {
                frame.removeView(this);
            }
            expandedFrame = null;
            if (collapsedParent != null) {
                // The index is clamped to the parent's current count. For example, index 3 in a
                // parent now holding 2 children goes at 2.
                collapsedParent.addView(this,
                        Math.min(collapsedIndex, collapsedParent.getChildCount()), collapsedParams);
                collapsedParent = null;
            }
            // Only an AdActivity is finished, so the host's own activity is left running.
            if (currentContext instanceof AdActivity) {
                ((Activity) currentContext).finish();
            }
            // The DisplayController acts on the host's original context again.
            switchContext(originalContext);
            setState("default");
        } else if ("default".equals(state)) {
            // A default ad closes as an interstitial. Loading and hidden ads ignore close, and
            // their listener is not told.
            setState("hidden");
            InterstitialClose();
        } else {
            return;
        }
        // onClose is called for both an expanded close and an interstitial close.
        if (adExpandListener != null) {
            adExpandListener.onClose();
        }
    }

    /** The native side of the ad's mraid object; its calls arrive off the UI thread. */
    public class MraidBridge {

        @JavascriptInterface
        public void expand() {
            // JavaScript interface calls arrive on a WebView background thread. Posting them moves
            // every view change onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AdViewCore.this.expand();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AdViewCore.this.close();
                }
            });
        }

        @JavascriptInterface
        public void setOrientationProperties(final boolean allowOrientationChange,
                                             final String forceOrientation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mDisplayController.setOrientationProperties(allowOrientationChange,
                            forceOrientation);
                    // Outside the expanded state the properties are only stored.
                    if ("expanded".equals(state)) {
                        mDisplayController.executeRotationProperties();
                    }
                }
            });
        }
    }
}

package com.evvario.android.evvarioAPI;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evvario.android.evvarioAPI.json.EvvarioEvent;
import com.evvario.android.evvarioAPI.json.EvvarioSession;

import java.util.ArrayList;

/**
 * The SDK's entry: made once by the host with its consumer key and secret, it keeps the session
 * of events (ad views shown) and pushes it to the session endpoint through EvvarioCommunicator.
 */
public class Evvario {

    static final String EVENT_AD_VIEW = "adview";

    private static Evvario instance;

    private final Context context;
    private final String key;
    private final String secret;
    private EvvarioSession evvarioSession = new EvvarioSession();

    /** The newest Evvario made is the one getInstance gives. */
    public Evvario(Context context, String key, String secret) {
        // Only the application context is kept, so the SDK holds on to no activity.
        this.context = context.getApplicationContext();
        this.key = key;
        this.secret = secret;
        evvarioSession.additional.bundle_identifier = context.getPackageName();
        try {
            evvarioSession.additional.app_version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reports version 0 instead of failing the constructor.
            evvarioSession.additional.app_version = 0;
        }
        // This replaces any earlier instance for getInstance.
        instance = this;
    }

    /** Null until the host has made one. */
    public static Evvario getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The getter, the setter and registerAdView all lock this object. A session replaced on one
     * thread and an event queued on another therefore do not interleave.
     */
    public synchronized EvvarioSession getEvvarioSession() {
        return evvarioSession;
    }

    public synchronized void setEvvarioSession(EvvarioSession evvarioSession) {
        this.evvarioSession = evvarioSession;
    }

    /** Queues an "adview" event for the zone and campaign in the session. */
    public synchronized void registerAdView(String zone, String campaign) {
        // Events are grouped by type, and the adview list is made on first use.
        ArrayList<EvvarioEvent> events = evvarioSession.e.get(EVENT_AD_VIEW);
        if (events == null) {
            events = new ArrayList<EvvarioEvent>();
            evvarioSession.e.put(EVENT_AD_VIEW, events);
        }
        // Each event records its time in ms since the epoch and the session's pipeId as they are
        // when the event is queued.
        events.add(new EvvarioEvent(EVENT_AD_VIEW, System.currentTimeMillis(), zone, campaign,
                evvarioSession.pipeId));
    }

    /**
     * Signs in (or reuses the session's token) and posts the session. It blocks on the network:
     * call it off the UI thread.
     * @return true when the server took the session
     */
    public boolean pushSessionData() {
        return EvvarioCommunicator.getInstance(key, secret, this).pushSessionData();
    }
}

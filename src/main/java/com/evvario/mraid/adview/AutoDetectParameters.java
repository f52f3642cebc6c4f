package com.evvario.mraid.adview;

/**
 * Process-wide cache of the request parameters detected once (SDK version, user agent), so later
 * ad views reuse them instead of detecting them again.
 */
public class AutoDetectParameters {

    private static AutoDetectParameters instance;

    /**
     * These stay null until something detects and sets them.
     */
    private String version;
    private String ua;

    /**
     * This is synchronized so that threads asking first all get the one shared instance.
     */
    public static synchronized AutoDetectParameters getInstance() {
        if (instance == null) {
            instance = new AutoDetectParameters();
        }
        return instance;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }
}

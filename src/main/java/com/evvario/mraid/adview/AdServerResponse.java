package com.evvario.mraid.adview;

/**
 * What the ad server answered to one ad request: the ad's HTML (null or empty when the zone has
 * no ad) and, when a JSONUtilityInterface read a JSON reply, the configuration it parsed.
 */
public class AdServerResponse {

    public final String ad;
    public final AdConfig config;

    AdServerResponse(String ad, AdConfig config) {
        this.ad = ad;
        this.config = config;
    }

    boolean hasAd() {
        // An ad of only whitespace counts as no ad. The view then reports noad instead of loading
        // a blank page.
        return ad != null && ad.trim().length() > 0;
    }

    /**
     * The ad's configuration as a JSONUtilityInterface implementation parses it from the server's
     * JSON reply. Nothing in this SDK reads a field of it, so it holds none of its own; an
     * implementation may subclass it.
     */
    public static class AdConfig {
    }
}

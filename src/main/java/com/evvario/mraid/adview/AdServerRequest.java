package com.evvario.mraid.adview;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The parameters an ad view sends to the ad server with each ad request: the user agent and the
 * SDK version, which AdView detects once per process. createURL builds the request for a zone.
 */
public class AdServerRequest {

    static final String AD_SERVER_URL = "https://sdk.adserver.example/ad";

    private String useragent;
    private String sdkVersion;

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public String getSDKVersion() {
        return sdkVersion;
    }

    public void setSDKVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * The ad request for a zone, e.g. .../ad?zone=1&ua=Mozilla%2F5.0&sdk_version=4.3.4. A value
     * not detected yet is sent empty.
     */
    String createURL(String zone) {
        // Every value is URL-encoded and a null becomes empty, so the query always carries all
        // three keys.
        return AD_SERVER_URL + "?zone=" + encode(zone) + "&ua=" + encode(useragent)
                + "&sdk_version=" + encode(sdkVersion);
    }

    private static String encode(String value) {
        try {
            // Java requires UTF-8 support, so the catch is never taken.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}

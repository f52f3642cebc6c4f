/*
 * Contract for supplying ad markup, config and status, and for building request JSON and parsing
 * the response.
 */
package com.evvario.mraid.adview;

public interface JSONUtilityInterface {
    public String getAd();
    public AdServerResponse.AdConfig getConfig();
    public String getJSONParameters(ContentManager.ContentParameters contentParameters,
                                    String URL, String Baseurl);
    public void parseJSONResponse(String jsonResponse);
    public String getStatus();

}

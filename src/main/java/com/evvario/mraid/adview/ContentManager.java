package com.evvario.mraid.adview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an ad. getContent blocks on the network, so AdViewCore.update calls it off the UI
 * thread.
 */
public class ContentManager {

    /**
     * What one ad request is made of. A JSONUtilityInterface gets these to build its own request.
     */
    public static class ContentParameters {
        public final String url;
        public final String zone;
        public final String publisherId;
        public final String adType;
        public final String userAgent;
        public final String sdkVersion;

        ContentParameters(String url, String zone, String publisherId, String adType,
                          String userAgent, String sdkVersion) {
            this.url = url;
            this.zone = zone;
            this.publisherId = publisherId;
            this.adType = adType;
            this.userAgent = userAgent;
            this.sdkVersion = sdkVersion;
        }
    }

    /**
     * Fetches the ad. Without a JSON utility the body is the ad's HTML (empty: no ad). With one,
     * the utility builds the request URL and reads the reply.
     * @throws IOException when the server cannot be reached or does not answer 200
     */
    static AdServerResponse getContent(ContentParameters parameters,
                                       JSONUtilityInterface jsonUtility) throws IOException {
        if (jsonUtility == null) {
            // With no utility, the raw body is the ad and there is no config.
            return new AdServerResponse(download(parameters.url, parameters.userAgent), null);
        }
        // The utility may return a different URL. It is given the parameters, the URL that was
        // built and the base server URL.
        String url = jsonUtility.getJSONParameters(parameters, parameters.url,
                AdServerRequest.AD_SERVER_URL);
        // getAd and getConfig read what this parse left in the utility, so the order of these
        // three calls matters.
        jsonUtility.parseJSONResponse(download(url, parameters.userAgent));
        return new AdServerResponse(jsonUtility.getAd(), jsonUtility.getConfig());
    }

    private static String download(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // With no user agent set, the connection's default one is sent.
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int status = connection.getResponseCode();
            // Only 200 counts. A 204 or any other status throws, so update reports an error rather
            // than noad.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Ad server answered " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The body is read to the end of the stream in 4 KB chunks and held whole in memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the status throw above.
            connection.disconnect();
        }
    }
}

/*
 * Pushes the app's session data to an ad server over HTTPS and keeps the server's reply as the
 * current session. pushSessionData enters connect, which first re-checks a stored token with
 * verifyCurrentAuthToken and otherwise builds a signed sign-in header. Both paths send through
 * postData and pass a usable reply body to parseServerResponse, which swaps in the parsed
 * EvvarioSession. The single instance made by getInstance reads and changes the session held by
 * the Evvario object it was given, so postData, connect and the parse step all change that same
 * session.
 */
package com.evvario.android.evvarioAPI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.evvario.android.evvarioAPI.json.EvvarioSession;
import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EvvarioCommunicator {

    /**
     * Every request, whether a token check or a sign-in, is a POST to this one endpoint; only the
     * Authorization header differs.
     */
    static final String SDK_URL = "https://sdk.adserver.example/" + "sessions";

    /**
     * Set on the first getInstance call and never cleared.
     */
    private static EvvarioCommunicator instance;

    /**
     * One Gson serves both directions: it serializes the outgoing session in postData and parses
     * replies in parseServerResponse.
     */
    private final Gson gson = new Gson();
    /**
     * key is sent as auth_consumer_key and is also the first half of the HMAC key; secret is used
     * only as the second half.
     */
    private final String key;
    private final String secret;
    private final Evvario evvario;

    /**
     * Only the first call's key, secret and evvario are kept. Later calls return that same instance
     * and ignore their arguments.
     */
    static EvvarioCommunicator getInstance(String key, String secret,
                                                 Evvario evvario) {
        if (instance == null) {
            instance = new EvvarioCommunicator(key, secret, evvario);
        }
        return instance;
    }

    private EvvarioCommunicator(String key, String secret, Evvario evvario) {
        this.key = key;
        this.secret = secret;
        this.evvario = evvario;

    }
    /**
     * Tells whether there's an internet connection
     * @return true in case available, false otherwise
     */
    public boolean isOnline() {
        // getActiveNetworkInfo returns null when no network is active, which is why it is checked
        // before isConnectedOrConnecting; a network that is still connecting counts as online.
        ConnectivityManager cm = (ConnectivityManager) evvario.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
                .isConnectedOrConnecting());
    }

    /**
     * Tries to connect to the backend to obtain session data
     *
     * @return true in case of success, false otherwise
     */
    private synchronized boolean connect() {

        // Offline returns before any HTTP work, so no request is made and the session is left
        // unchanged.
        if (!isOnline()) {
            Log.w("Evvario", "No internet connection available");
            return false;
        }

        Log.d("EVVARIO", "Pushing session data");


        boolean success = false;

        // A stored token is checked first. If the server rejects it, control falls through to a
        // full signed sign-in, as it does when a refused sign-in has cleared auth.
        if (evvario.getEvvarioSession() != null && evvario.getEvvarioSession().auth != null
                && evvario.getEvvarioSession().auth.token != null) {

            if ( verifyCurrentAuthToken()) {
                Log.w("EVVARIO","Current token verified");

                success = true;

                return success;
            }
        }

        // The sign-in header is a query-style string of auth_ parameters; with key "k" it starts
        // "auth_consumer_key=k&auth_nonce=", and its timestamp is in milliseconds, not seconds.
        StringBuffer sb = new StringBuffer();

        sb.append("auth_consumer_key=");
        sb.append(key);
        sb.append("&auth_nonce=");
        sb.append("jOVATpfV8EL");
        sb.append("&auth_timestamp=");
        sb.append(String.valueOf(System.currentTimeMillis()));
        sb.append("&auth_version=");
        sb.append("1");

        try {
            // The signature covers the whole parameter string after urlEncode, so '=' and '&' are
            // signed as %3D and %26; the HMAC key is key and secret joined with nothing between
            // them.
            String base = urlEncode(sb.toString());

            sb.append("&auth_signature=");
            sb.append(hmacSHA1(key + secret, base));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The whole string, signature included, is URL-encoded again and becomes the Authorization
        // header; postData returns null when the request itself fails.
        HttpResponse httpResp = postData( urlEncode(sb.toString()), true);

        if (httpResp == null) {
            Log.w("EVVARIO", "No server response received. ");
            return success;
        }

        HttpEntity entity = httpResp.getEntity();

        // Only 201 counts as a successful sign-in; any other status logs the body, clears auth and
        // returns false.
        if (httpResp.getStatusLine().getStatusCode() != 201) {

            try {
                String message = EntityUtils.toString(httpResp.getEntity());
                Log.w("EVVARIO", httpResp.getStatusLine().getStatusCode() + " Authentication failed: " + message);
            } catch (IOException e) {
                BugSenseHandler.sendException(e);
            }

            evvario.getEvvarioSession().auth = null;

            try {
                //makes sure no resources are held
                entity.consumeContent();
            } catch (IOException e) {
                BugSenseHandler.sendException(e);
            }

            return success;
        }

        // On 201 the body becomes the new session; a null entity leaves the session untouched and
        // returns false.
        if (entity != null) {
            try {

                success = parseServerResponse(entity);

            } catch (IOException e) {
                BugSenseHandler.sendException(e);
                success = true;
            } finally {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("EVVARIO", "No valid response received from server");
        }

        return success;
    }

    /**
     * Takes care of parsing the authentication response body
     * @param entity the response body
     * @throws IOException
     */
    private boolean parseServerResponse(HttpEntity entity ) throws IOException {
        // getContentCharSet gives null when the Content-Type has no charset, and
        // EntityUtils.toString then falls back to its default charset.
        String encoding = EntityUtils.getContentCharSet(entity);
        String content = EntityUtils.toString(entity, encoding);

        // Gson returns null for an empty body, which leads to the false branch below; malformed
        // JSON instead throws a Gson runtime exception that this method does not catch.
        EvvarioSession newEvents = gson.fromJson(content, EvvarioSession.class);

        if (newEvents != null) {
            // The parsed object replaces the stored session entirely, including its event map and
            // additional block.
            evvario.setEvvarioSession(newEvents);
            evvario.getEvvarioSession().auth.token = newEvents.auth.token;
            evvario.getEvvarioSession().pipe = newEvents.pipe;

            return true;
        } else {
            Log.w("EVVARIO", "Invalid json body received: " + content);
            return  false;
        }
    }

    /**
     * Public method to push session data to backend
     *
     * @return true in case of success, false otherwise
     */
    public synchronized boolean pushSessionData() {
        // This method and connect lock the same instance, so at most one push runs at a time.
        return connect();
    }

    /**
     * Turns URLEncoder's form encoding into percent-encoding: for "a b*~", URLEncoder gives
     * "a+b*%7E" and the replacements give "a%20b%2A~". If UTF-8 is unsupported, the input comes
     * back unencoded.
     */
    private String urlEncode(String s) {
        try {
            s = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
                    .replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            Log.e("EVVARIO", "Error while encoding headers",
                    e);
        }
        return s;
    }

    /**
     * Returns false when no response arrives or the server answers 401, which also clears auth;
     * any other status is taken as a valid token, its body is parsed into the session and true is
     * returned.
     */
    private synchronized boolean verifyCurrentAuthToken() {
        boolean success=false;


        // The token has to be read before postData, because postData sets auth to null on the
        // shared session before sending.
        String headers = "auth_token=" + evvario.getEvvarioSession().auth.token;

        String enc = urlEncode(headers);

        HttpResponse response = postData(enc, false);

        if ( response != null ) {
            if ( response.getStatusLine().getStatusCode()  == 401 ) {
                try {
                    Log.w("EVVARIO","Auth failed, server said: " +  EntityUtils.toString(response.getEntity(), "UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                evvario.getEvvarioSession().auth = null;
            } else {
                Log.d("EVVARIO","Valid token found, re-using");

                HttpEntity entity = response.getEntity();

                try {
                    parseServerResponse(entity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                success = true;
            }

        }

        return success;
    }

    /**
     * Drops all collected events by giving the session a new empty map.
     */
    private synchronized void purgeAndInitSession() {

        Log.d("EVVARIO", "Clearing past event data");
        evvario.getEvvarioSession().e = new HashMap<>();
    }

    /**
     * Helper method to send the data to the backend
     *
     * @param headers value of the Authorization header
     * @return the response from the server
     */
    private synchronized HttpResponse postData(String headers, boolean includeAllData) {
        HttpResponse response = null;
        HttpPost httpPost = new HttpPost(SDK_URL);

        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Needs the session and its additional block to be non-null; EvvarioSession creates
        // additional by default.
        String bundle_identifier = evvario.getEvvarioSession().additional.bundle_identifier;
        int app_version = evvario.getEvvarioSession().additional.app_version;

        // With bundle_identifier "com.a" and app_version 3, the agent is "Chrome Android/com.a-3".
        httpPost.setHeader("User-Agent", "Chrome Android/" + bundle_identifier + "-" + app_version);

        EvvarioSession evvarioSession = evvario.getEvvarioSession();

        try {
            // pipe and auth are nulled on the stored session itself, so the JSON body never
            // carries them and the session keeps auth null afterwards until a reply is parsed.
            evvarioSession.pipe = null;
            evvarioSession.auth = null;

            // UTF-8, as the headers say; the entity's own default would be ISO-8859-1.
            StringEntity params = new StringEntity(gson.toJson(evvarioSession), "UTF-8");
            httpPost.setEntity(params);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Content-encoding", "UTF-8");
            httpPost.setHeader(
                    "Authorization",
                    headers);


            Log.d("EVVARIO", "Getting ready to post to: " + SDK_URL);
            // Any I/O or protocol failure is reported and yields null, which both callers treat as
            // no server response.
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            BugSenseHandler.sendException(e);
        } catch (IOException e) {
            BugSenseHandler.sendException(e);
        }

        return response;
    }

    /**
     * Computes the HMAC-SHA1 of a message as a hex string
     * @param key the signing key
     * @param message the message to sign
     * @return the hex encoded signature
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.io.UnsupportedEncodingException
     */
    private String hmacSHA1(String key, String message)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        Log.d("EVVARIO","Encrypting: " + message);

        Mac m = Mac.getInstance("HmacSHA1");
        // key.getBytes() and message.getBytes() both use the platform default charset.
        SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        try {
            m.init(spec);
        } catch (InvalidKeyException e) {
            BugSenseHandler.sendException(e);
        }

        byte[] mac_bytes = m.doFinal(message.getBytes());

        // Signum 1 reads the bytes as unsigned, and toString(16) drops leading zeros.
        BigInteger sig = new BigInteger(1, mac_bytes);
        String sigString = sig.toString(16);

        // Pads back to two hex digits per byte: SHA1 gives 20 bytes, so the width is 40, and a
        // digest starting 0x0a prints as 39 characters and gains one leading '0'.
        return String.format("%" + mac_bytes.length * 2 + "s", sigString).replace(' ', '0');
    }
}

/*
 * Gives each app install a lasting random identifier and sends it, with install details, to the
 * server. The static initialize reads the identifier from private shared preferences, or creates
 * one from two SHA-1 hex digests and stores it. It keeps the result in a static field that
 * getCurrentInstallation returns. Each instance method builds a PostURL with the host from
 * ZallavioDB and runs an HttpPostTask whose listener does not read the reply.
 * ZallavioDB.initialize must run first, since every path reads its context or host name.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZallavioInstallation {
    private static final String currentInstallationFileName = "ZallavioDBCurrentInstallationFileName";
    /**
     * The stored value is a JSON object with a single installationId field, which initialize reads
     * back.
     */
    private static final String currentInstallationDataKey = "currentInstallation_1.0.0";
    private ZallavioUser user;
    private String installationId;
    /**
     * Null until initialize has run. It is shared by every caller, including ZallavioUser's coin
     * and level requests.
     */
    private static ZallavioInstallation currentInstallation;
    
    /**
     * @param id The id for this installation
     */
    public ZallavioInstallation(String id) {
        installationId = id;
    }
    
    public static ZallavioInstallation getCurrentInstallation() {
        return currentInstallation;
    }
    
    /**
     * Initialize the class
     */
    public static void initialize() {
        SharedPreferences settings;
        settings = ZallavioDB.getApplicationContext().getSharedPreferences(currentInstallationFileName, Context.MODE_PRIVATE);

        // A stored value means this install already has an id; otherwise a new one is generated
        // and saved. A JSON parse failure is swallowed and leaves currentInstallation unassigned.
        String ci = settings.getString(currentInstallationDataKey, null);
        if (ci != null) {
            try {
                JSONObject j = new JSONObject(ci);
                currentInstallation = new ZallavioInstallation(j.getString("installationId"));
            }
            catch (JSONException ex) {}
        }
        else {
            String android_id = Settings.Secure.getString(ZallavioDB.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Date d = new Date();
            String myId = null;
            try {
                // Each half hashes the device ANDROID_ID, the epoch millis, the date text and a
                // random number in a different order, and a null ANDROID_ID joins as the text
                // "null". SHA-1 gives 20 bytes, or 40 hex digits, so the id is 80 characters.
                myId = SHA1(android_id+d.getTime()+d.toString()+(Math.random()*1000))+SHA1(d.getTime()+d.toString()+(Math.random()*1000)+android_id);
            }
            catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {

            }
            try {
                JSONObject j = new JSONObject();
                j.put("installationId", myId);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(currentInstallationDataKey, j.toString());
                // commit writes synchronously, so the id is stored before the install is announced
                // below.
                editor.commit();
            } catch (JSONException e) {
                
            }
            
            currentInstallation = new ZallavioInstallation(myId);
        }
        
        // Registration is sent only when a connection is up, and each later initialize that finds
        // one online sends it again.
        if (ZallavioDB.IsDataAvailable()) {
            currentInstallation.saveInBackground();
        }
    }
    
    /**
     * @return The currently logged in user
     */
    public ZallavioUser getUser() {
        return this.user;
    }
    
    /**
     * Set the user for this installation
     */
    public void setUser(ZallavioUser u) {
        this.user = u;
    }

    /**
     * Save a new installation record to the database
     */
    public void saveInBackground() { 
        // Unlike the token methods, this does not check connectivity itself; initialize does that
        // before calling it.
        PostURL u = new PostURL();
        u.Url = "https://"+ZallavioDB.getHostName()+"/save-install.php";
        
        String version = "?";
        // If the package lookup fails, app_version is sent as "?".
        try {
            PackageInfo pInfo = ZallavioDB.getApplicationContext().getPackageManager().getPackageInfo(ZallavioDB.getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        u.Params = new ArrayList<>();
        u.Params.add(new BasicNameValuePair("device_id", getInstallationId()));
        u.Params.add(new BasicNameValuePair("device_locale", Locale.getDefault().getLanguage()));
        u.Params.add(new BasicNameValuePair("app_version", version));
        u.Params.add(new BasicNameValuePair("device_type", "ANDROID"));
        
        HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
            @Override
            public void onTaskComplete(String result, String url) {
                
            }
        });
        saveTask.execute(u);
    }
    
    /**
     * Set the user_id on this installation
     */
    public void saveInstallationUserInBackground() {
        PostURL u = new PostURL();
        u.Url = "https://"+ZallavioDB.getHostName()+"/set-installation-user.php";
        
        u.Params = new ArrayList<>();
        u.Params.add(new BasicNameValuePair("device_id", getInstallationId()));
        // The user must have been set with setUser first, because its id is read here; the id is
        // sent as decimal text.
        u.Params.add(new BasicNameValuePair("user_id", user.getUserId()+""));
        
        HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
            @Override
            public void onTaskComplete(String result, String url) {
                
            }
        });
        saveTask.execute(u);
    }
    
    /**
     * Save the GCM id associated with this installation ID on the database
     * @param GCMId The GCM id to save
     */
    public void saveGCMId(String GCMId) {
        // Offline calls are dropped with no retry.
        if (ZallavioDB.IsDataAvailable()) {
            PostURL u = new PostURL();
            u.Url = "https://"+ZallavioDB.getHostName()+"/register-gcm-token.php";

            u.Params = new ArrayList<>();
            u.Params.add(new BasicNameValuePair("device_id", getInstallationId()));
            u.Params.add(new BasicNameValuePair("gcm_token", GCMId));

            HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {

                }
            });
            saveTask.execute(u);
        }
    }
    
    /**
     * Remove the GCM id associated with this installation ID from the database
     * @param GCMId The GCM id to remove
     */
    public void removeGCMId(String GCMId) {
        // Same parameters as saveGCMId, posted to the unregister endpoint, and also dropped when
        // offline.
        if (ZallavioDB.IsDataAvailable()) {
            PostURL u = new PostURL();
            u.Url = "https://"+ZallavioDB.getHostName()+"/unregister-gcm-token.php";

            u.Params = new ArrayList<>();
            u.Params.add(new BasicNameValuePair("device_id", getInstallationId()));
            u.Params.add(new BasicNameValuePair("gcm_token", GCMId));

            HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {

                }
            });
            saveTask.execute(u);
        }
    }
    
    /**
     * @return The id for this installation
     */
    public String getInstallationId() {
        return installationId;
    }
    
    private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (byte aData : data) {
            // aData is sign-extended to int before the shift, but the 0x0F mask keeps only the
            // high nibble. Example: byte 0xAB gives 0xA and then 0xB, appended as "ab".
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop body runs twice: the high nibble of each byte, then the low one
            do {
                // Values 0 to 9 map to '0' to '9' and 10 to 15 map to 'a' to 'f', giving
                // lower-case hex.
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while(++two_halfs < 2);
        }
        return buf.toString();
    } 
    
    /**
     * Hex the text to a SHA-1 code
     * @param text Text to hex
     * @return The hex for the text
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // The text is encoded as ISO-8859-1, a one-byte-per-character charset, before hashing.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        // The 20 digest bytes become 40 hex characters.
        return convertToHex(sha1hash);
    }
    
}

/*
 * Represents the signed-in player and exchanges login, sign-up, refresh and progress updates with
 * the server. The static currentUser is restored from private shared preferences by initialize,
 * and replaced whenever a login, sign-up or fetch reply carries a user object. Those three
 * requests parse the same reply shape, a "success" key and a "user" object with no "error" key.
 * Each fills a user from that object and passes it, or null on any failure, to a
 * ZallavioUserResultListener. Coin and level updates are keyed by the current installation's
 * device_id, not the user id, and nothing works before ZallavioDB.initialize has set the context
 * and host.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZallavioUser {
    /**
     * Identity for equals, hashCode and compareTo; it is set only from server replies or stored
     * JSON.
     */
    private long userId;
    public String email;
    public String facebookId;
    public String thirdPartyId;
    /**
     * Filled from replies with optInt, so it is 0 when the reply omits it; it is not part of the
     * stored JSON.
     */
    public int coins;
    /**
     * Set only when a reply includes "levels"; otherwise it keeps its prior value, which is null
     * for a new object.
     */
    public JSONObject levels;
    
    private static String currentUserFileName = "ZallavioDBCurrentUser";
    /**
     * Holds the JSON produced by toString, which has only id, facebook_id and third_party_id.
     */
    private static String currentUserDataKey = "currentUser_1.0.0";
    
    private static ZallavioUser currentUser;
    
    /**
     * Callback an interested class must implement
     */
    public interface ZallavioUserResultListener {
        public void userFetched(ZallavioUser user);
    }
    
    /**
     * Current User
     */
    public static ZallavioUser getCurrentUser() {
        return currentUser;
    }
    
    /**
     * Initialize this static class
     * Load the current user, if logged in
     */
    public static void initialize() {
        SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(currentUserFileName, Context.MODE_PRIVATE);
        
        // With no stored value currentUser stays null, meaning no one is logged in. A malformed
        // stored object is ignored, but if a later field fails, the user already created stays
        // assigned with that field unset.
        String ci = settings.getString(currentUserDataKey, null);
        if (ci != null) {
            try {
                JSONObject j = new JSONObject(ci);
                currentUser = new ZallavioUser();
                currentUser.userId = j.getLong("id");
                currentUser.facebookId = j.getString("facebook_id");
                currentUser.thirdPartyId = j.getString("third_party_id");
            }
            catch (JSONException ex) {}
        }
    }

    /**
     * Return the user_id for this user
     */
    public long getUserId() {
        return userId;
    }
    
    /**
     * Return the coins reward for this user
     */
    public int getCoins() {
        return coins;
    }
    
    /**
     * Return the levels of game completion for this user
     */
    public JSONObject getLevels() {
        return levels;
    }
    
    
    
    
    /**
     * Check in the database for a registered user associated with the unique ID
     */
    public static void loginInBackground(String facebookId, String thirdPartyId, final ZallavioUserResultListener callback) {
        // Offline, the callback fires at once on the calling thread with null and no request is
        // made.
        if (!ZallavioDB.IsDataAvailable()) {
            callback.userFetched(null);
        }
        else {
            PostURL u = new PostURL();
            u.Url = "https://"+ZallavioDB.getHostName()+"/user-login.php";
            u.Params = new ArrayList<>();
            u.Params.add(new BasicNameValuePair("facebook_id", facebookId));
            u.Params.add(new BasicNameValuePair("third_party_id", thirdPartyId));

            HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {
                    try {
                        JSONObject j = new JSONObject(result);
                        // A reply counts as a success only when it has "success" and lacks
                        // "error"; anything else, including unparsable text, reports null.
                        if (!j.has("error") && j.has("success")) {
                            j = j.getJSONObject("user");
                            
                            ZallavioUser newUser = new ZallavioUser();
                            // currentUser is replaced before the remaining fields are read, so a
                            // failure on a later getString leaves the partly filled user current
                            // while the callback receives null.
                            currentUser = newUser;

                            newUser.userId = j.getLong("id");
                            newUser.facebookId = j.getString("facebook_id");
                            newUser.thirdPartyId = j.getString("third_party_id");
                            newUser.coins = j.optInt("coins");
                            if (j.has("levels")) {
                                newUser.levels = j.getJSONObject("levels");
                            }
                            // The callback runs before the user is stored. Any exception it throws
                            // reaches the catch blocks, which call it again with null and skip the
                            // save.
                            callback.userFetched(newUser);
                            
                            SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(currentUserFileName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // Only the fields in toString are stored, so coins and levels are
                            // empty after initialize until a fetch.
                            editor.putString(currentUserDataKey, currentUser.toString());
                            editor.commit();
                        }
                        else {
                            callback.userFetched(null);
                        }
                    }
                    catch (JSONException ex) {
                        callback.userFetched(null);
                    }
                    catch (Exception ex) {
                        callback.userFetched(null);
                    }
                }
            });
            fetchTask.execute(u);
        }
    }
    
    /**
     * Lazy load this user's values from the database
     */
    public void fetchInBackground(final ZallavioUserResultListener callback) {
        if (!ZallavioDB.IsDataAvailable()) {
            callback.userFetched(null);
        }
        else {
            PostURL u = new PostURL();
            u.Url = "https://"+ZallavioDB.getHostName()+"/user-login.php";
            u.Params = new ArrayList<>();
            // The request uses this object's facebookId and thirdPartyId, so they must already be
            // set, for example by initialize or an earlier login.
            u.Params.add(new BasicNameValuePair("facebook_id", facebookId));
            u.Params.add(new BasicNameValuePair("third_party_id", thirdPartyId));

            HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {
                    try {
                        JSONObject j = new JSONObject(result);
                        if (!j.has("error") && j.has("success")) {
                            j = j.getJSONObject("user");
                            
                            // The fetched values refresh this user itself.
                            ZallavioUser newUser = ZallavioUser.this;
                            // This object becomes currentUser, and unlike login and sign-up the
                            // refreshed values are not written to preferences.
                            currentUser = newUser;

                            newUser.userId = j.getLong("id");
                            newUser.facebookId = j.getString("facebook_id");
                            newUser.thirdPartyId = j.getString("third_party_id");
                            newUser.coins = j.optInt("coins");
                            // Without "levels" in the reply, the previous levels value is kept.
                            if (j.has("levels")) {
                                newUser.levels = j.getJSONObject("levels");
                            }
                            callback.userFetched(newUser);
                        }
                        else {
                            callback.userFetched(null);
                        }
                    }
                    catch (JSONException ex) {
                        callback.userFetched(null);
                    }
                    catch (Exception ex) {
                        callback.userFetched(null);
                    }
                    
                }
            });
            fetchTask.execute(u);
        }
    }
    
    /**
     * Posts this object's fields as a new account. On success it replaces currentUser with a new
     * object built from the reply and stores it as a login does; this object itself is not
     * updated.
     */
    public void signupInBackground(final ZallavioUserResultListener callback) {
        if (!ZallavioDB.IsDataAvailable()) {
            callback.userFetched(null);
        }
        else {
            PostURL u = new PostURL();
            u.Url = "https://"+ZallavioDB.getHostName()+"/sign-up.php";
            u.Params = new ArrayList<>();
            u.Params.add(new BasicNameValuePair("facebook_id", facebookId));
            u.Params.add(new BasicNameValuePair("third_party_id", thirdPartyId));
            u.Params.add(new BasicNameValuePair("email", email));
            // coins is sent as decimal text. levels is sent as its JSON text only when set, so the
            // server gets no levels parameter otherwise.
            u.Params.add(new BasicNameValuePair("coins", coins+""));
            if (levels != null) {
                u.Params.add(new BasicNameValuePair("levels", levels.toString()));
            }
            
            HttpPostTask signupTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {
                    try {
                        JSONObject j = new JSONObject(result);
                        if (!j.has("error") && j.has("success")) {
                            j = j.getJSONObject("user");
                            
                            ZallavioUser newUser = new ZallavioUser();
                            currentUser = newUser;
                            
                            newUser.userId = j.getLong("id");
                            newUser.facebookId = j.getString("facebook_id");
                            newUser.thirdPartyId = j.getString("third_party_id");
                            newUser.coins = j.optInt("coins");
                            if (j.has("levels")) {
                                newUser.levels = j.getJSONObject("levels");
                            }
                            callback.userFetched(newUser);
                            
                            SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(currentUserFileName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(currentUserDataKey, currentUser.toString());
                            editor.commit();
                        }
                        else {
                            callback.userFetched(null);
                        }
                    }
                    catch (JSONException ex) {
                        callback.userFetched(null);
                    }
                    catch (Exception ex) {
                        callback.userFetched(null);
                    }
                }
            });
            signupTask.execute(u);
        }
    }
    
    
    /**
     * Increase the number of coins associated with this user
     */
    public void increaseCoins(int byAmount) {
        // Dropped when offline. The user is identified by the current installation's device_id, so
        // ZallavioInstallation must be initialized; byAmount is sent as decimal text and the
        // response is not read.
        if (ZallavioDB.IsDataAvailable()) {
            PostURL u = new PostURL();
            u.Url = "https://"+ZallavioDB.getHostName()+"/increase-coins.php";
            u.Params = new ArrayList<>();
            u.Params.add(new BasicNameValuePair("device_id", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
            u.Params.add(new BasicNameValuePair("amount", byAmount+""));
            
            HttpPostTask increaseCoinsTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {
                    
                }
            });
            increaseCoinsTask.execute(u);
            
        }
    }
    
    /**
     * Set the completed level for this user
     */
    public void setLevel(int level, String languageCode) {
        // Like increaseCoins, this is keyed by device_id and skipped when offline; level and
        // languageCode go as plain parameters.
        if (ZallavioDB.IsDataAvailable()) {
            PostURL u = new PostURL();
            u.Url = "https://"+ZallavioDB.getHostName()+"/set-level.php";
            u.Params = new ArrayList<>();
            u.Params.add(new BasicNameValuePair("device_id", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
            u.Params.add(new BasicNameValuePair("level", level+""));
            u.Params.add(new BasicNameValuePair("language_code", languageCode));
            
            HttpPostTask setLevelTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {
                    
                }
            });
            setLevelTask.execute(u);
        }
    }
    
    

    @Override
    public boolean equals(Object aThat) {
        // Two users are equal when their userId matches, whatever their other fields; null or
        // non-user arguments give false.
        return aThat instanceof ZallavioUser && ((ZallavioUser)aThat).userId == userId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, consistent with equals. Example:
        // id 0x100000005 gives 1 ^ 5 = 4.
        return (int) (userId ^ (userId >>> 32));
    }

    public int compareTo(Object aThat) {
        // Orders by userId ascending. An argument that is not a ZallavioUser throws
        // ClassCastException, and null throws NullPointerException; the class does not implement
        // Comparable.
        return (userId == ((ZallavioUser)aThat).userId ? 0 : (userId < ((ZallavioUser)aThat).userId ? -1 : 1));
    }
    
    @Override
    public String toString() {
        // Falls back to "{}" if building the JSON throws. JSONObject.put with a null value leaves
        // that key out, so a null facebookId or thirdPartyId is omitted.
        String s = "{}";
        try {
            JSONObject j = new JSONObject();
            j.put("id", userId);
            j.put("facebook_id", facebookId);
            j.put("third_party_id", thirdPartyId);
            s = j.toString();
        }
        catch (Exception ex) {}
        return s;
    }
}

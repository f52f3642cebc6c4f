/*
 * Keeps the application context and server host name in static fields for the rest of the library.
 * It starts the installation and user state, and reports whether a mobile or Wi-Fi connection is
 * up.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ZallavioDB {
    public static final String TAG = "ZallavioDB";
    private static Context applicationContext;
    private static String hostName;
    
    
    /**
     * Both fields must be set before the two initialize calls, because those calls read the
     * context and may post to the host.
     */
    public static void initialize(Context context, String HostName) {
        applicationContext = context;
        hostName = HostName;
        ZallavioInstallation.initialize();
        ZallavioUser.initialize();
    }
    
    public static Context getApplicationContext() {
        return applicationContext;
    }
    
    public static String getHostName() {
        return hostName;
    }
    
    public static boolean IsDataAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo returns null when the device lacks that network type, hence the null
        // checks; either type being connected is enough.
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ( netInfo!= null && netInfo .isConnected()) ||
               ( wifiNetInfo!= null && wifiNetInfo.isConnected());
    }
}

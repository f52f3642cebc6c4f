/*
 * Models the JSON session that EvvarioCommunicator posts and receives through Gson: events keyed
 * by string, a pipe, an auth token and a block of device and app details. auth and additional
 * start non-null, so a new session can be posted at once, while pipe and the lists start null.
 */
package com.evvario.android.evvarioAPI.json;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EvvarioSession {

    /**
     * Each key maps to a list of EvvarioEvent; purgeAndInitSession in the communicator replaces
     * this map with an empty one.
     */
    public HashMap<String, ArrayList<EvvarioEvent>> e = new HashMap<String, ArrayList<EvvarioEvent>>();
    public Pipe pipe;

    public String pipeId;
    public ArrayList<String> update;
    public Auth auth = new Auth();
    public Additional additional = new Additional();
    public List<String> p;
    public List<String> s;

    public static class Pipe {
        public VOne v1 = new VOne();

        public static class VOne {
            public String b;
            public String i;
        }
    }

    public static class Auth {
        public String token;
    }

    public static class Additional {
        /**
         * These values are read from Build when an Additional is constructed.
         */
        public String device_build = Build.DISPLAY;

        public String device_type = Build.HARDWARE;
        public String device_model = Build.MODEL;
        /**
         * Stays empty below API 9 (GINGERBREAD), where Build.SERIAL is not read.
         */
        public String device_serial = "";
        public String android_version = Build.VERSION.RELEASE;
        public String device_brand = Build.BRAND;
        public String device_language = Locale.getDefault().getLanguage();
        /**
         * Defaults to 0 and appears in the User-Agent that postData sends.
         */
        public int app_version;
        public String bundle_identifier = "";
        public String country_code;
        public String mobile_network_id;
        public String evvario_sdk_version = "1.2";
        public String openudid;

        public Additional(String openUdid) {
            this.openudid = openUdid;

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
                device_serial = Build.SERIAL;
            }
        }
        /**
         * Leaves openudid null and otherwise matches the constructor above.
         */
        public Additional() {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
                device_serial = Build.SERIAL;
            }
        }
    }
}

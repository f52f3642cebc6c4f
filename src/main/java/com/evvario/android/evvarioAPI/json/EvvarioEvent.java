/*
 * Holds one tracked event in the shape Gson writes into a session's event lists, and tags each
 * instance with its own random nonce.
 */
package com.evvario.android.evvarioAPI.json;

public class EvvarioEvent {

    public String nonce;
    public String n;
    public Long t;
    public String zoneId;
    public String campaignId;
    public String pipeId;

    public EvvarioEvent(String eventName, Long timestamp, String zoneId, String campId, String pipeId) {
        this.n = eventName;
        this.t = timestamp;
        this.zoneId = zoneId;
        this.campaignId = campId;
        this.pipeId = pipeId;
        // The nonce is the hex of Math.random's double bits, so 0.5 would give "3fe0000000000000";
        // each constructor sets one.
        this.nonce = Long.toHexString( Double.doubleToLongBits( Math.random() ) );
    }

    /**
     * Same as above, except pipeId stays null.
     */
    public EvvarioEvent(String eventName, Long timestamp, String zoneId, String camp_id) {
        this.n = eventName;
        this.t = timestamp;
        this.zoneId = zoneId;
        this.campaignId = camp_id;
        this.nonce = Long.toHexString( Double.doubleToLongBits( Math.random() ) );
    }

    /**
     * Leaves every field except nonce null.
     */
    public EvvarioEvent() {
        this.nonce = Long.toHexString( Double.doubleToLongBits( Math.random() ) );
    }
}

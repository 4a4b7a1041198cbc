/*
 * Stand-in for the Google Analytics tracker, which no registry serves: each hit is kept with the
 * screen name it was sent under, and nothing leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName = null;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", trackingId);
        // The real tracker keys these as "&tid" and "&cd".
        hit.put("cd", screenName);
        sentHits.add(hit);
    }

    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}

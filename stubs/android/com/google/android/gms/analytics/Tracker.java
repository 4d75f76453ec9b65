// Stand-in for the Google Analytics Tracker, which can't be had here.
// It keeps every hit it is given in memory (getHits()) and logs it with android.util.Log;
// it sends nothing anywhere. The screen name ("&cd") and values set on the tracker are added to
// each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final Map<String, String> params = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(hit);
        hits.add(sent);
        Log.d(TAG, "hit (not sent): " + sent);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}

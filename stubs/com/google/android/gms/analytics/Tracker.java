package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no registry
 * serves: each hit is logged (tag GoogleAnalytics) and sent nowhere.
 */
public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        params.put("&cd", screenName);
        Log.i("GoogleAnalytics", "hit " + params);
    }
}

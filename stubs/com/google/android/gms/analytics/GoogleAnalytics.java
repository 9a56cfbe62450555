package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which no
 * registry serves: makes trackers that send nothing anywhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker's settings resource is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

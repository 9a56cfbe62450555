package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Localytics SDK's Localytics (com.localytics.android), which no registry serves:
 * events, sessions and pushes are logged (tag Localytics) and sent nowhere; no push is shown.
 */
public class Localytics {
    private static final String TAG = "Localytics";
    private static String customerId;

    /** The stand-in's log lines are its only output, so they are kept whatever this says. */
    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "new intent " + intent);
    }

    public static void registerPush(String senderId) {
        Log.i(TAG, "push registration for sender " + senderId);
    }

    public static void tagEvent(String name, Map<String, String> attributes) {
        Log.i(TAG, "event " + name + " " + attributes + " customer " + customerId);
    }

    public static void tagPushReceivedEvent(Bundle extras) {
        Log.i(TAG, "push received " + extras);
    }

    public static void displayPushNotification(Bundle extras) {
        Log.i(TAG, "push not shown " + extras);
    }

    static void session(String what, Activity activity) {
        Log.i(TAG, "session " + what + " " + activity.getClass().getSimpleName() + " customer " + customerId);
    }
}

package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no
 * registry serves: the answers of GooglePlayServicesUtil.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}

// Stand-in for Google Play services' ConnectionResult: no real sign-in happens here.
package com.google.android.gms.common;

/**
 * Status codes for whether Google Play services can be used.
 */
public class ConnectionResult {

    /** Google Play services can be used. */
    public static final int SUCCESS = 0;

    /** Google Play services are not installed. */
    public static final int SERVICE_MISSING = 1;
}

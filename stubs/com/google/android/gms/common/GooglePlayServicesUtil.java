// Stand-in for Google Play services' GooglePlayServicesUtil: no real sign-in happens here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks for Google Play services, which are always missing here.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Returns a ConnectionResult code; always SERVICE_MISSING.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Returns a plain dialog for the activity. The error code and request code are not used.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}

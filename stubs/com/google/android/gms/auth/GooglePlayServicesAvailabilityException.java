// Stand-in for Google Play services' GooglePlayServicesAvailabilityException: no real sign-in
// happens here.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token failure caused by Google Play services being missing or unusable.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int mConnectionStatusCode;

    /**
     * Creates an exception with the given ConnectionResult code, message and recovery intent.
     */
    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
            Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    /**
     * Returns the ConnectionResult code saying why Google Play services cannot be used.
     */
    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}

// Stand-in for Google Play services' UserRecoverableAuthException: no real sign-in happens here.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token failure the user can fix through the activity the intent starts.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    /**
     * Creates an exception with the given message and recovery intent.
     */
    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /**
     * Returns the intent that lets the user fix the failure.
     */
    public Intent getIntent() {
        return mIntent;
    }
}

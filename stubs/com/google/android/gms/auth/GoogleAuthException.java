// Stand-in for Google Play services' GoogleAuthException: no real sign-in happens here.
package com.google.android.gms.auth;

/**
 * A failure to get a Google auth token.
 */
public class GoogleAuthException extends Exception {

    /**
     * Creates an exception with the given message.
     */
    public GoogleAuthException(String message) {
        super(message);
    }
}

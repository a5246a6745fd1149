// Stand-in for Google Play services' GoogleAuthUtil: no real sign-in happens here.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Gets Google auth tokens. None can be had here.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Would return a token for the account and scope; always throws GoogleAuthException.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("Google sign-in is not available");
    }

    /**
     * Would drop the token from the cache; does nothing.
     */
    public static void invalidateToken(Context context, String token) {
    }
}

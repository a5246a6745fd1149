// Stand-in for the Facebook SDK's AccessToken: no real sign-in happens here.
package com.facebook;

/**
 * A Facebook access token. No sign-in ever happens, so there is never a current one.
 */
public class AccessToken {

    /**
     * Returns the token of the signed-in user, which is always null here.
     */
    public static AccessToken getCurrentAccessToken() {
        // Always null, unlike Facebook's SDK, which returns a signed-in user's token.
        return null;
    }
}

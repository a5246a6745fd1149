// Stand-in for the Facebook SDK's LoginResult: no real sign-in happens here.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The outcome of a Facebook login.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    /**
     * Creates a result holding the given token.
     */
    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Returns the token the login gave.
     */
    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}

// Stand-in for the Facebook SDK's LoginManager: no real sign-in happens here.
package com.facebook.login;

import android.app.Activity;

import java.util.Collection;

/**
 * Starts Facebook logins. Starting one does nothing here.
 */
public class LoginManager {

    private static final LoginManager mInstance = new LoginManager();

    private LoginManager() {
    }

    /**
     * Returns the single login manager.
     */
    public static LoginManager getInstance() {
        return mInstance;
    }

    /**
     * Would log in asking for the given read permissions; does nothing.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    }
}

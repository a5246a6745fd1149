// Stand-in for the Facebook SDK's LoginButton: no real sign-in happens here.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * A Facebook login button. It only keeps what it is given; clicking it starts no login.
 */
public class LoginButton extends Button {

    private List<String> mReadPermissions;
    private Fragment mFragment;
    private CallbackManager mCallbackManager;
    private FacebookCallback<LoginResult> mCallback;

    /**
     * Creates a button in the given context.
     */
    public LoginButton(Context context) {
        super(context);
    }

    /**
     * Keeps the read permissions a login would ask for.
     */
    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = permissions;
    }

    /**
     * Keeps the fragment a login would be started from.
     */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Keeps the callback a login would report to, with its callback manager.
     */
    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        mCallbackManager = callbackManager;
        mCallback = callback;
    }
}

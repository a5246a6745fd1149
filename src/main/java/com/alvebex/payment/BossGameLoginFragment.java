/*
 * Drives third-party sign-in for the payment flow inside a base fragment. Facebook login is set up
 * in onCreate and onActivityCreated through a LoginButton and a CallbackManager, and every
 * activity result is forwarded to that manager. Google sign-in runs in steps. onGoogleClicked
 * checks Play services, pickUserAccount opens the account chooser, and onActivityResult stores the
 * chosen email and calls requestGoogleToken. That method fetches a token on the IO executor, then
 * on the main executor either launches a recovery screen, shows a dialog or toast, or moves on to
 * getGoogleProfile. Both profile steps end by logging whether a token is available.
 */
package com.alvebex.payment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alvebex.payment.common.BossGameBaseFragment;
import com.alvebex.payment.util.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 *Fragment用于处理登录认证
 */
class BossGameLoginFragment extends BossGameBaseFragment {
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell the account
     * chooser (1) from the consent screen (2); 3 is handed to the Play services error dialog.
     */
    public static final int REQ_PICK_ACCOUNT = 1;
    public static final int AUTHORIZATION_CODE = 2;
    public static final int REQ_RECOVER_FROM_PLAY_SERVICES_ERROR = 3;


    private LoginButton mBtnFacebook;
    private String mGoogleEmail = null;
    private String mGoogleAccessToken;
    private CallbackManager mCallbackManager;
    private ProfileTracker mProfileTracker = null;
    private AccessToken mFbAccessToken = null;
    /**
     * Written by the background token task and read by its main-thread continuation; reset to null
     * at the start of each task so an error from an earlier try is not reported again.
     */
    private Exception mExGoogleAuth = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the CallbackManager here and the login button in onActivityCreated
        // are created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        Log.d(TAG, "FacebookSdk isInitialized:" + FacebookSdk.isInitialized());
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Create Facebook login btn
        mBtnFacebook = new LoginButton(getActivity());
        mBtnFacebook.setReadPermissions(Arrays.asList("email"));
        // Wrapped so the button starts login from this fragment, whose onActivityResult forwards
        // results to mCallbackManager.
        mBtnFacebook.setFragment(new BossGameFragmentWrapper(this));
        mBtnFacebook.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            // Keeps the result's token as a fallback for getFbProfile, which first prefers the
            // SDK's current token.
            @Override
            public void onSuccess(LoginResult loginResult) {

                if (loginResult != null) {
                    mFbAccessToken = loginResult.getAccessToken();
                }
                getFbProfile();

            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "FacebookException:" + exception.getMessage());
            }
        });

        // Each profile change re-runs getFbProfile; tracking is stopped in onDestroyView.
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                getFbProfile();
            }
        };

        //Init Loading&Error

        setShowView(true);
        // The retry button restarts the Facebook login flow, not the Google one.
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFaceBookClicked();
            }
        });


    }

    /**
     * Prefers the SDK's current token and falls back to the one saved from the last login result.
     */
    private void getFbProfile() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            accessToken = mFbAccessToken;
        }
        Log.d(TAG,"token received:"+(accessToken != null));

    }

    private void getGoogleProfile() {
        Log.d(TAG,"token received:"+(mGoogleAccessToken != null));

    }

    /**
     * Opens the chooser limited to Google accounts; the pick returns to onActivityResult under
     * REQ_PICK_ACCOUNT. Failures to build or start the intent are only printed.
     */
    public void pickUserAccount() {
        try {
            String[] accountTypes = new String[]{"com.google"};
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    accountTypes, false, null, null, null, null);
            startActivityForResult(intent, REQ_PICK_ACCOUNT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the checks below so Facebook results are handled whatever the request
        // code. The Google branches react only to RESULT_OK, so a cancelled pick or consent does
        // nothing.
        mCallbackManager.onActivityResult(requestCode,resultCode,data);
        if ((requestCode == REQ_PICK_ACCOUNT) && (resultCode == Activity.RESULT_OK)) {
            mGoogleEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            requestGoogleToken();
        } else if ((requestCode == AUTHORIZATION_CODE) && (resultCode == Activity.RESULT_OK)) {
            requestGoogleToken();
        }
    }

    /**
     * The token fetch blocks, so it runs on the IO executor and UI work hops back to the main
     * executor. With no email picked nothing is fetched, no error is set, and the main step still
     * goes on to getGoogleProfile.
     */
    private void requestGoogleToken() {
        BossGameExecutors.io().execute(new Runnable() {
            @Override
            public void run() {
                mExGoogleAuth = null;
                try {
                    if (mGoogleEmail != null) {
                        mGoogleAccessToken = GoogleAuthUtil.getToken(mContext, mGoogleEmail, BossGame.GOOGLE_AUTH_SCOPE);
                        GoogleAuthUtil.invalidateToken(mContext, mGoogleAccessToken);
                    }
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                    mExGoogleAuth = e;
                } catch (GooglePlayServicesAvailabilityException playEx) {
                    Log.d(TAG, "Google Play services not available.");
                    mExGoogleAuth = playEx;
                } catch (UserRecoverableAuthException eRec) {
                    Log.d(TAG, "User must approve " + eRec.toString());
                    mExGoogleAuth = eRec;
                } catch (GoogleAuthException eF) {
                    Log.d(TAG, eF.toString());
                    mExGoogleAuth = eF;
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    mExGoogleAuth = e;
                }

                BossGameExecutors.main().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mExGoogleAuth != null) {
                            // Skipped once the fragment is detached, since starting an activity
                            // and showing a dialog need one.
                            if (getActivity() != null) {
                                // The consent screen's result comes back as AUTHORIZATION_CODE,
                                // which retries the fetch.
                                if (mExGoogleAuth instanceof UserRecoverableAuthException) {
                                    Intent intent = ((UserRecoverableAuthException) mExGoogleAuth).getIntent();
                                    startActivityForResult(intent, AUTHORIZATION_CODE);
                                } else if (mExGoogleAuth instanceof GooglePlayServicesAvailabilityException) {
                                    int connectionStatusCode = ((GooglePlayServicesAvailabilityException) mExGoogleAuth).getConnectionStatusCode();

                                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQ_RECOVER_FROM_PLAY_SERVICES_ERROR);
                                    dialog.show();
                                } else {
                                    // Any other failure is shown as a short toast with the
                                    // exception message.
                                    Utils.showShortText(mContext, mExGoogleAuth.getMessage());
                                }
                            }
                        } else {
                            getGoogleProfile();
                        }
                    }
                });


            }
        });
    }

    @Override
    public void onWebViewCallBack(String url) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the tracker created in onActivityCreated so it no longer calls into this fragment
        // once its view is gone.
        mProfileTracker.stopTracking();
    }

    /**
     * The chooser opens only when Play services report SUCCESS. An exception leaves the status at
     * -1, so the click, like any other status, does nothing.
     */
    public void onGoogleClicked() {
        int googlePlayStatus = -1;
        try {
            googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        } catch (Exception ignore) {

        }
        if (googlePlayStatus == ConnectionResult.SUCCESS) {
            pickUserAccount();
        }
    }


    /**
     * Starts Facebook login through LoginManager with the same email read permission the button
     * uses.
     */
    public void onFaceBookClicked() {
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email"));
    }

}

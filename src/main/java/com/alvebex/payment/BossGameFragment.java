/*
 * Dialog fragment that shows a payment web page in a WebView once a valid auth token is available,
 * retrying token requests up to MAX_TRY_AUTH times before showing an error. The page URL is built
 * from the token and the product id. Callback URLs passed to onWebViewCallBack either send the
 * product to the Google wallet listener or start a delayed purchases query. Results of the
 * purchases, consume and auth requests reach the app through the dialog listener. The auth info is
 * static and shared by all instances. A connectivity receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.alvebex.payment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvebex.payment.common.BossGameBaseFragment;
import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.common.OnBossGameDialogListener;
import com.alvebex.payment.common.model.AuthInfo;
import com.alvebex.payment.common.model.BossGameError;
import com.alvebex.payment.common.model.Purchase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BossGameFragment extends BossGameBaseFragment {
    private static final String KEY_DATA = "data";
    /**
     * checkToken increments tryAuth on each retry, so five token requests are made through
     * checkToken before the sixth call shows the error and resets the counter.
     */
    private static final int MAX_TRY_AUTH = 5;
    /**
     * Static, so every instance reads and overwrites the same auth info; it is refreshed from the
     * plugins at several points.
     */
    private static AuthInfo mAuthInfo;
    private String mBaseUrlData;
    private BroadcastReceiver mNetWorkChangeReceiver;
    private int tryAuth;
    private long lastCheckTime;
    private String mProductId;
    /**
     * Set only by closeDialog; onDestroy checks it to skip onCancel, then clears it.
     */
    private boolean isOnHideClicked;

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public static BossGameFragment newInstance() {
        return new BossGameFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The activity is kept as mContext because the connectivity receiver is registered on it
        // here and must be unregistered on the same context in onDestroy.
        this.mContext = getActivity();
        initNetWorkChangeReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the saved URL is reloaded directly and no token check runs, so the static
        // auth info is reused as it stands.
        if (savedInstanceState != null) {
            mCurrentUrl = savedInstanceState.getString(KEY_DATA);
            onReLoadUrl(mCurrentUrl);
        } else {
            mAuthInfo = BossGame.BossGamePlugins.get().authInfo();
            checkToken();
        }
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the page, fetches fresh auth info, then either requests a token or
                // loads the payment page directly, and hides the error view.
                mWebView.reload();
                mAuthInfo = BossGame.BossGamePlugins.get().authInfo();
                if (!mAuthInfo.isValid()) {
                    getToken();
                } else {
                    loadPaymentPage();
                }
                setShowView(false);
            }
        });


        /*
        * The function set on key listener for dialog fragment,
        * read the comment to know the reason
        * */
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
            /*
            * If page is a not root page -> on press back we navigate back the previous page,
            * Otherwise - dismiss the qoo dialog widget.
            * */
                if (keyCode == KeyEvent.KEYCODE_BACK && isCanGoBack()) {
                    mWebView.goBack();
                    result = true;
                }
                return result;
            }
        });

        //Mark as false at the first time in the begin.
        isOnHideClicked = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated so the same page is reloaded after recreation.
        outState.putString(KEY_DATA, mCurrentUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = FrameLayout.LayoutParams.MATCH_PARENT;
            int height = FrameLayout.LayoutParams.MATCH_PARENT;
            // Stretches the dialog to full screen with a transparent window background.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null auth info is skipped here; a token that has expired while paused triggers a new
        // token request.
        if (mAuthInfo != null && mAuthInfo.isExpire()) {
            getToken();
        }
    }

    void onReLoadUrl(String url) {
        mWebView.loadUrl(url);
    }

    private void onGooglePayClicked(String productId) {
        mQooListener.onGoogleWallet(productId);
    }

    public boolean handleActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        // Forwards to the base handler but always reports false, so a caller cannot tell whether
        // the result was used.
        super.onActivityResult(requestCode, resultCode, data);
        return false;
    }

    @Override
    public void onWebViewCallBack(String url) {
        Uri uri = Uri.parse(url);
        String[] core = url.split("://");
        core = core[1].split("/");
        if (core.length >= 3) {
            String type = core[2];
            switch (type) {
                case "callback":
                    // The query string stays attached to the last path segment, so the "google"
                    // check also sees it. Any other callback schedules a purchases query, and a
                    // non-empty "message" parameter is reported as a purchases-type error.
                    if (core.length > 3 && core[3].contains("google")) {
                        mProductId = uri.getQueryParameter("product_id");
                        onGooglePayClicked(mProductId);
                        // Both branches reload the current payment URL after handling the
                        // callback.
                        onReLoadUrl(mCurrentUrl);
                    } else {
                        String message = uri.getQueryParameter("message");
                        getPurchasesProduct();
                        onReLoadUrl(mCurrentUrl);
                        if (!TextUtils.isEmpty(message)) {
                            BossGameError alveBexError = new BossGameError();
                            alveBexError.setType(BossGameRequest.ACTION_PURCHASES);
                            alveBexError.setErrorMsg(message);
                            if (mQooListener != null) {
                                mQooListener.onError(alveBexError);
                            }
                        }
                    }
                    break;
            }
        }
    }

    public void setQooDialogListener(OnBossGameDialogListener listener) {
        mQooListener = listener;
    }

    public void closeDialog() {
        // Set before dismiss so that onDestroy does not report a cancel; exceptions from dismiss
        // are ignored.
        isOnHideClicked = true;
        try {
            dismiss();
        } catch (Exception ignored) {

        }
    }

    /**
     * Tells the server that the purchase is finished on the user side.
     * */
    public void consumeProduct(String token, String id) {
        // The server expects the purchase token and the purchase id under the keys "token" and
        // "id".
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("token", token);
        body.put("id", id);

        new BossGameConsumeRequest(body).onRequestAsync(new BossGameCallback() {

            @Override
            public void onApiSuccess(Object apiResponse) {
                Purchase purchase = (Purchase) apiResponse;
                mQooListener.onComplete(purchase.getBundle());
            }

            @Override
            public void onApiError(BossGameHttpResponse apiResponse) {
                mQooListener.onError(apiResponse.getError());
                // After the listener is told, handleError shows the message and, on status 802,
                // refreshes the token.
                handleError(apiResponse);
            }
        });
    }


    /***
     * In some case, user will click on back button on their device in a moment before mQooListener.onComplete(...) will be called.
     * For that reason we must call getPurchasesProduct() again to make sure that purchase object is not missed.
     */
    public void getPurchasesProduct() {
        if (mAuthInfo != null && mAuthInfo.isValid()) {
            // Runs once, 3000 ms later, on the scheduled executor, and only if auth was valid at
            // the time of scheduling. On success the purchase is stored with addPurchase before
            // the listener is notified.
            BossGameExecutors.scheduled().schedule(new Runnable() {
                @Override
                public void run() {
                    new BossGamePurchasesRequest().onRequestAsync(new BossGameCallback() {
                        @Override
                        public void onApiSuccess(Object response) {
                            Purchase purchase = (Purchase) response;
                            BossGame.BossGamePlugins.get().addPurchase(purchase);
                            if (mQooListener != null) {
                                mQooListener.onComplete(purchase.getBundle());
                            }
                        }

                        @Override
                        public void onApiError(BossGameHttpResponse apiResponse) {
                            handleError(apiResponse);
                            if (mQooListener != null) {
                                mQooListener.onError(apiResponse.getError());
                            }
                        }
                    });
                }
            }, 3000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Read base payment url data
     */
    public void readPaymentUrlData(String paymentUrl) {
        new BossGamePaymentUrlRequest(paymentUrl).onRequestAsync(new BossGameCallback() {
            @Override
            public void onApiSuccess(Object apiResponse) {
                mBaseUrlData = (String) apiResponse;
                // The server returns HTML as a string, which is loaded straight into the WebView;
                // on failure only the error view is shown.
                mWebView.loadData(mBaseUrlData, HTML_TYPE, null);
            }

            @Override
            public void onApiError(BossGameHttpResponse apiResponse) {
                setShowView(true);
            }
        });
    }

    /**
     * Call get token
     */
    protected void getToken() {
        new BossGameAuthRequest().onRequestAsync(new BossGameCallback() {
            @Override
            public void onApiSuccess(Object apiResponse) {
                // On success a purchases query is scheduled, and the payment page is loaded only
                // while the fragment is still attached to an activity.
                getPurchasesProduct();
                if (getActivity() != null) {
                    loadPaymentPage();
                }
            }

            @Override
            public void onApiError(BossGameHttpResponse apiResponse) {
                if (mAuthInfo != null) {
                    // set token null
                    mAuthInfo.setToken(null);
                }
                handleError(apiResponse);
            }
        });
    }

    /**
     * Delays the auth call a little bit and only runs it once the sdk is initialized
     * and there is no valid auth info yet.
     */
    public void delayToken() {
        BossGameExecutors
                .scheduled()
                .schedule(new Runnable() {
                    @Override
                    public void run() {
                        // These conditions are checked when the task runs, 500 ms later, not when
                        // delayToken is called.
                        if (BossGame.isInitialized() &&
                                (mAuthInfo == null || !mAuthInfo.isValid())) {
                            getToken();
                        }
                    }
                }, 500L, TimeUnit.MILLISECONDS);
    }

    private void initNetWorkChangeReceiver() {
        mNetWorkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // A missing active network counts as disconnected; any exception is printed
                    // and no change is reported.
                    boolean isConnected = activeNetwork != null
                            && activeNetwork.isConnected();
                    BossGame.onNetWorkChanged(isConnected);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        this.mContext.registerReceiver(mNetWorkChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Call consumePurchase to start a consume request
     * @param token token of the stored purchase
     */
    public void consumePurchase(String token) {
        Purchase purchase = BossGame.BossGamePlugins.get().getPurchase(token);
        // Nothing is sent unless a stored purchase exists for the token; its id is then sent along
        // with the token.
        if (purchase != null) {
            consumeProduct(token, purchase.getId());
        }
    }

    private boolean isCanGoBack() {
        // Back steps through web history only when the current URL does not contain "client?" and
        // there is history to go back to.
        return mWebView != null && mWebView.getUrl() != null
                && !mWebView.getUrl().contains("client?")
                && mWebView.canGoBack();
    }

    /**
     * Parse basic params and valid payment url, then start loading the url
     */
    private void loadPaymentPage() {
        mAuthInfo = BossGame.BossGamePlugins.get().authInfo();
        // The URL is kept in mCurrentUrl so that callbacks, saved state and onDestroy can reload
        // it.
        mCurrentUrl = BossGameHelper.getUrlPayment(mAuthInfo.getToken(),
                mProductId);
        onReLoadUrl(mCurrentUrl);
    }

    private void checkToken() {
        // mAuthInfo must not be null here; a valid token loads the page, otherwise the retry count
        // decides between another token request and the error view.
        if (mAuthInfo.isValid()) {
            loadPaymentPage();
            // After user do the purchase on payment website, the status of the
            // purchase doesn't come real time. We don't know if the purchase get fail or
            // success. We write function that make the request to know the status of the purchase
            // 3 seconds after request the payment url.
            getPurchasesProduct();
        } else if (tryAuth >= MAX_TRY_AUTH) {
            if (TextUtils.isEmpty(mErrorMsg)) {
                mErrorMsg = BossGameHelper.MSG_AUTH_FAIL;
            }
            mTvError.setText(mErrorMsg);
            setShowView(true);
            // Resets the counter so that the next checkToken starts a fresh round of five
            // attempts.
            tryAuth = 0;
        } else {
            tryAuth++;
            setShowView(false);
            getToken();
        }
    }

    private void handleError(BossGameHttpResponse apiResponse) {
        try {
            // The UI is updated only while attached. Status 802 clears the token and reruns
            // checkToken, so repeated 802 responses drive the retry limit; any exception is
            // printed.
            if (getActivity() != null) {
                BossGameError error = apiResponse.getError();
                mErrorMsg = error.getErrorMsg();
                mTvError.setText(mErrorMsg);
                setShowView(true);
                if (apiResponse.getStatusCode() == 802) {
                    // Set token null for it can be refreshed
                    mAuthInfo.setToken(null);
                    checkToken();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Schedules one last purchases query, releases the receiver and the WebView, and reports a
        // cancel unless closeDialog started the dismissal.
        getPurchasesProduct();
        if (mNetWorkChangeReceiver != null) {
            mContext.unregisterReceiver(mNetWorkChangeReceiver);
        }
        if (mWebView != null) {
            onReLoadUrl(mCurrentUrl);
            mWebView.destroy();
        }
        if (mQooListener != null && !isOnHideClicked) {
            mQooListener.onCancel();
        }
        isOnHideClicked = false;
    }
}

/*
 * Hosts a payment web page inside a titleless dialog whose layout comes from PaymentView. onCreate
 * stores the activity, onCreateView builds the view and wires Retry and Close, and
 * onActivityCreated configures the WebView and installs both clients, so it needs the views from
 * onCreateView. The WebViewClient moves the dialog between a loading overlay, an error panel and
 * the visible page, using the isReceivedError flag and the one-shot mErrorMsg. Subclasses
 * implement onWebViewCallBack and receive each http or https URL the page navigates to.
 */
package com.alvebex.payment.common;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.alvebex.payment.BossGame;
import com.alvebex.payment.common.view.PaymentView;
import com.alvebex.payment.util.Utils;

/**
 * The base fragment dialog for payment web pages
 */
public abstract class BossGameBaseFragment extends DialogFragment {
    public final static String TAG = BossGameBaseFragment.class.getSimpleName();

    /**
     * Appended after the WebView's default agent together with the SDK version; see getUserAgent.
     */
    public static final String USER_AGENT = " ;BossGameSdk/";
    public static final String HTML_TYPE = "text/html; charset=UTF-8";

    /**
     * One-shot error text: setWebviewError shows it, falls back to the network message when it is
     * empty, and then clears it.
     */
    public String mErrorMsg;
    public String mCurrentUrl;

    public Context mContext;
    public WebView mWebView;
    public View mProgressBar;
    public View mViewError;
    public View mClose;
    public TextView mTvError;

    public Button mRetry;

    public OnBossGameDialogListener mQooListener;

    /**
     * For example, a default agent "Mozilla/5.0 ..." becomes "Mozilla/5.0 ... ;BossGameSdk/1.9".
     */
    public String getUserAgent(String originAgent) {
        return originAgent + USER_AGENT + BossGameHelper.SDK_VERSION;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // onCreateView builds PaymentView from this context, and the fragment lifecycle calls
        // onCreate before it.
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PaymentView view = new PaymentView(mContext);
        mWebView = view.getWebView();
        mProgressBar = view.getPbBar();
        mViewError = view.getLayoutError();
        mRetry = view.getBtnRetry();
        mTvError = view.getTvError();
        mClose = view.getClose();

        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the page, then shows the loading overlay until onPageFinished decides
                // between the page and the error panel.
                mWebView.reload();
                setShowView(false);
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mWebView was assigned in onCreateView, which the lifecycle runs before this method.
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setUserAgentString(getUserAgent(setting.getUserAgentString()));

        // content 特权允许他们从你的应用程序中访问的内容提供者的内容
        setting.setAllowContentAccess(true);
        // setAllowfileAccess 是允许文件访问
        setting.setAllowFileAccess(true);
        setting.setDomStorageEnabled(true);

        setting.setDefaultTextEncodingName("utf-8");

        mWebView.setWebViewClient(new AlveBexWebViewClient());
        mWebView.setWebChromeClient(new AlveBexWebChromeClient());

        // Tapping outside the dialog dismisses it, just as the close button does.
        getDialog().setCanceledOnTouchOutside(true);

        // The dialog starts in the loading state and stays there until the first page finishes.
        setShowView(false);
    }


    private class AlveBexWebChromeClient extends WebChromeClient {

        /**
         * Tell the client to display a javascript alert dialog.
         * @param view WebView
         * @param url String
         * @param message String
         * @param result JsResult
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Shows the page's alert text through Utils.showShortText instead of a native dialog.
            Utils.showShortText(mContext, message);
            // Confirming at once lets the script's alert() call return, and returning true marks
            // the alert as handled.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }

    private class AlveBexWebViewClient extends WebViewClient {

        /**
         * Set by either error callback and read in onPageFinished, which then resets it so that
         * each load starts clean.
         */
        boolean isReceivedError;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);
                // Non-http schemes are handed over to other apps
                if (!(url.startsWith("http") || url.startsWith("https"))) {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW)
                    .setData(uri), ""));
                    return true;
                }else{
                    // Any URL starting with "http" is reported to the subclass and then falls
                    // through to the default return, so the WebView still loads it.
                    onWebViewCallBack(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (BossGame.isDebug()) {
                Log.d(TAG,"url:" + url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Each new page load hides both the page and the error panel behind the progress
            // overlay.
            setShowView(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            mProgressBar.setVisibility(View.GONE);

            // On an error the WebView stays invisible from onPageStarted, so only the error panel
            // shows.
            if (isReceivedError) {
                mViewError.setVisibility(View.VISIBLE);
            } else {
                mViewError.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
            isReceivedError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isReceivedError = true;
            setWebviewError();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            isReceivedError = true;
            // Cancelling stops the load. The message is set before setWebviewError, so the panel
            // reads "Ssl error" and not the default text.
            handler.cancel();
            mErrorMsg = "Ssl error";
            setWebviewError();
        }
    }

    private void setWebviewError() {
        if (TextUtils.isEmpty(mErrorMsg)) {
            mErrorMsg = BossGameHelper.MSG_NETWORK_SLOW;
        }
        mTvError.setText(mErrorMsg);
        // Clearing it means the next error falls back to the default message unless a caller sets
        // a new one.
        mErrorMsg = null;
    }

    public void setShowView(boolean isError) {
        if (isError) {
            setWebviewError();
            mProgressBar.setVisibility(View.GONE);
            mViewError.setVisibility(View.VISIBLE);
            // Both branches use INVISIBLE rather than GONE, so the WebView keeps its place in the
            // layout while hidden.
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mViewError.setVisibility(View.GONE);
            mWebView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On webview callback
     *
     * @param url callback url
     */
    public abstract void onWebViewCallBack(String url);

}

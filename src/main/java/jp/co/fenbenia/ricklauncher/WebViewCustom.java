package jp.co.fenbenia.ricklauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewCustom {
    private static FrameLayout layout = null;
    private WebView mWebView;
    private WebViewCustomInterface mWebViewCustom;
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;

    public void Init(final String gameObject) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.1
            @Override // java.lang.Runnable
            public void run() {
                WebViewCustom.this.mWebView = new WebView(activity);
                String agent = WebViewCustom.this.mWebView.getSettings().getUserAgentString();
                WebViewCustom.this.mWebView.getSettings().setUserAgentString(String.valueOf(agent) + " rickapp_webview");
                WebViewCustom.this.mWebView.setVisibility(8);
                WebViewCustom.this.mWebView.setFocusable(true);
                WebViewCustom.this.mWebView.setFocusableInTouchMode(true);
                if (WebViewCustom.layout == null) {
                    WebViewCustom.layout = new FrameLayout(activity);
                    activity.addContentView(WebViewCustom.layout, new ViewGroup.LayoutParams(-1, -1));
                    WebViewCustom.layout.setFocusable(true);
                    WebViewCustom.layout.setFocusableInTouchMode(true);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1, 0);
                WebViewCustom.layout.addView(WebViewCustom.this.mWebView, params);
                WebViewCustom.this.mWebView.setWebChromeClient(new WebChromeClient() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.1.1
                    @Override // android.webkit.WebChromeClient
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        return true;
                    }
                });
                WebViewCustom.this.mWebView.setWebViewClient(new WebViewClient() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.1.2
                    @Override // android.webkit.WebViewClient
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // web URLs load in the view; "unity:" goes to Unity, other schemes to the system
                        boolean redirect = true;
                        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:")) {
                            redirect = false;
                        } else if (url.startsWith("unity:")) {
                            String message = url.substring(6);
                            WebViewCustom.this.mWebViewCustom.call(message);
                        } else {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            try {
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // no installed app handles this scheme
                            }
                        }
                        return redirect;
                    }
                });
                WebViewCustom.this.mWebViewCustom = new WebViewCustomInterface(gameObject);
                WebViewCustom.this.mWebView.addJavascriptInterface(WebViewCustom.this.mWebViewCustom, "Unity");
                WebSettings webSettings = WebViewCustom.this.mWebView.getSettings();
                webSettings.setSupportZoom(false);
                webSettings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= 16) {
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                }
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setCacheMode(2);
                String databasePath = WebViewCustom.this.mWebView.getContext().getDir("databases", 0).getPath();
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabasePath(databasePath);
            }
        });
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.2
            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public void onGlobalLayout() {
                // treat a visible area shrunk by more than a third of the screen as an open keyboard
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                Display display = activity.getWindowManager().getDefaultDisplay();
                int displayh = display.getHeight();
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > displayh / 3) {
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "true");
                } else {
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "false");
                }
            }
        };
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
    }

    public void Destroy() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.3
            @Override // java.lang.Runnable
            public void run() {
                if (WebViewCustom.this.mWebView != null) {
                    WebViewCustom.layout.removeView(WebViewCustom.this.mWebView);
                    WebViewCustom.this.mWebView.destroy();
                    WebViewCustom.this.mWebView = null;
                    activity.getWindow().getDecorView().getRootView().getViewTreeObserver()
                            .removeOnGlobalLayoutListener(WebViewCustom.this.mKeyboardListener);
                }
            }
        });
    }

    public void ClearView() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.4
            @Override // java.lang.Runnable
            public void run() {
                WebViewCustom.this.mWebView.clearView();
            }
        });
    }

    public void LoadURL(final String url) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.5
            @Override // java.lang.Runnable
            public void run() {
                WebViewCustom.this.mWebView.loadUrl(url);
            }
        });
    }

    public void EvaluateJS(final String script) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.6
            @Override // java.lang.Runnable
            public void run() {
                WebViewCustom.this.mWebView.loadUrl("javascript:" + script);
            }
        });
    }

    public void SetMargins(int left, int top, int right, int bottom) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1, 0);
        params.setMargins(left, top, right, bottom);
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.7
            @Override // java.lang.Runnable
            public void run() {
                WebViewCustom.this.mWebView.setLayoutParams(params);
            }
        });
    }

    public void SetVisibility(final boolean visibility) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() { // from class: jp.co.fenbenia.ricklauncher.WebViewCustom.8
            @Override // java.lang.Runnable
            public void run() {
                if (visibility) {
                    WebViewCustom.this.mWebView.setVisibility(0);
                    WebViewCustom.layout.requestFocus();
                    WebViewCustom.this.mWebView.requestFocus();
                    return;
                }
                WebViewCustom.this.mWebView.setVisibility(8);
            }
        });
    }
}

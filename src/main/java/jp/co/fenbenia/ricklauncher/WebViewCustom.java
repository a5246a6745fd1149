package jp.co.fenbenia.ricklauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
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

/**
 * Embeds a web page over the Unity game and lets Unity drive it with string-based calls. Init
 * creates the WebView on the UI thread inside a full-screen FrameLayout held in a static field and
 * shared by all instances. It also wires link handling and a JavaScript object named Unity, and
 * reports keyboard visibility to the given Unity object. Every other method posts work with
 * runOnUiThread and dereferences mWebView, so Init must come first. Posted runnables run in order,
 * so calls made right after Init still see the view. Destroy removes the view and the keyboard
 * listener but keeps the shared layout.
 */
public class WebViewCustom {
    /**
     * Created by the first Init and added to the activity's content; later instances add their web
     * views to it, each on top of earlier ones.
     */
    private static FrameLayout layout = null;
    private WebView mWebView;
    private WebViewCustomInterface mWebViewCustom;
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;

    public void Init(final String gameObject) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(activity);
                String agent = mWebView.getSettings().getUserAgentString();
                // Appends a token to the default user agent, so every request from this view
                // carries it.
                mWebView.getSettings().setUserAgentString(agent + " rickapp_webview");
                // Starts hidden until SetVisibility(true) shows it.
                mWebView.setVisibility(View.GONE);
                mWebView.setFocusable(true);
                mWebView.setFocusableInTouchMode(true);
                if (layout == null) {
                    layout = new FrameLayout(activity);
                    activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                layout.addView(mWebView, params);
                mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        // Returning true marks page console messages as handled, so the default
                        // handling does not log them.
                        return true;
                    }
                });
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // web URLs load in the view; "unity:" goes to Unity, other schemes to the system
                        boolean redirect = true;
                        // Returning false lets the WebView load the URL itself; true stops it,
                        // which is the result for unity: URLs and for those handed to other apps.
                        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:")) {
                            redirect = false;
                        } else if (url.startsWith("unity:")) {
                            // Drops the six characters of "unity:", so unity:close passes close to
                            // the interface.
                            String message = url.substring(6);
                            mWebViewCustom.call(message);
                        } else {
                            // Any other scheme, for example tel:, is offered to installed apps.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // no installed app handles this scheme
                            }
                        }
                        return redirect;
                    }
                });
                // Assigned after the client is set; the client only uses it when a page navigates,
                // which needs a later LoadURL.
                mWebViewCustom = new WebViewCustomInterface(gameObject);
                // Pages reach this object from JavaScript as the global Unity.
                mWebView.addJavascriptInterface(mWebViewCustom, "Unity");
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setSupportZoom(false);
                webSettings.setJavaScriptEnabled(true);
                // The setter exists only from API level 16; false stops pages loaded from file
                // URLs reading content of any origin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                }
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                // Always loads from the network and ignores cached copies.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Database and DOM storage go to the app's private databases directory.
                String databasePath = mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabasePath(databasePath);
            }
        });
        // Registered at once on the calling thread, not inside the posted runnable, and kept until
        // Destroy removes it.
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        // Sends a message on every layout pass, even when the keyboard state has not changed.
        mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // treat a visible area shrunk by more than a third of the screen as an open keyboard
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                Display display = activity.getWindowManager().getDefaultDisplay();
                int displayh = display.getHeight();
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                // E.g. root height 1920 and visible frame 0..1000 give heightDiff 920, above
                // 1920/3 = 640, so true is sent.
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
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second Destroy finds mWebView null and does nothing.
                if (mWebView != null) {
                    layout.removeView(mWebView);
                    mWebView.destroy();
                    mWebView = null;
                    // Removal uses the current activity's root view, so it only finds the listener
                    // if that is the activity Init used.
                    activity.getWindow().getDecorView().getRootView().getViewTreeObserver()
                            .removeOnGlobalLayoutListener(mKeyboardListener);
                }
            }
        });
    }

    public void ClearView() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Like the methods below, this requires Init to have created the view.
                mWebView.clearView();
            }
        });
    }

    public void LoadURL(final String url) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    public void EvaluateJS(final String script) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The javascript: prefix makes loadUrl run the script in the current page, e.g.
                // f(1) becomes javascript:f(1); no result returns.
                mWebView.loadUrl("javascript:" + script);
            }
        });
    }

    public void SetMargins(int left, int top, int right, int bottom) {
        // Each call builds fresh parameters, so new margins replace earlier ones; the view fills
        // the layout minus the margins.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        params.setMargins(left, top, right, bottom);
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setLayoutParams(params);
            }
        });
    }

    public void SetVisibility(final boolean visibility) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visibility) {
                    mWebView.setVisibility(View.VISIBLE);
                    // Focus goes to the layout, then the web view, so key and keyboard input reach
                    // the page.
                    layout.requestFocus();
                    mWebView.requestFocus();
                    return;
                }
                // GONE also frees the view's space in the layout, unlike INVISIBLE.
                mWebView.setVisibility(View.GONE);
            }
        });
    }
}

package jp.co.fenbenia.ricklauncher;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/**
 * The page's "Unity" JavaScript interface: hands messages from the page to the Unity object.
 */
public class WebViewCustomInterface {
    /**
     * This is the name of the Unity object that receives the page's calls.
     */
    private final String mGameObject;

    public WebViewCustomInterface(String gameObject) {
        mGameObject = gameObject;
    }

    /**
     * Sends the message to the Unity object's OnJSCall.
     */
    @JavascriptInterface
    public void call(String message) {
        // The page calls this on the WebView's JavaScript thread, not the main thread. The message
        // passes on unchanged, null included.
        UnityPlayer.UnitySendMessage(mGameObject, "OnJSCall", message);
    }
}

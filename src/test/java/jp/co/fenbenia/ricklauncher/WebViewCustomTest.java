/*
 * Checks WebViewCustom, the in-game browser that Init places in an overlay on the game activity's
 * content view and that reports to the Unity object named at Init. setUp finds the WebView as the
 * only child of the last content child and keeps its WebViewClient. The tests call that client to
 * play link clicks. What reaches Unity is read back from the log tag Unity.
 */
package jp.co.fenbenia.ricklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.fenbenia.qoolib.QooAppUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The in-game browser over the game's activity, answering the Unity object WebObj.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewCustomTest {
    private Activity mActivity;
    private WebViewCustom mBrowser;
    private WebView mWebView;
    private WebViewClient mClient;

    @Before
    public void setUp() throws Exception {
        // The overlay layout is static and would still belong to the previous test's activity.
        Field layout = WebViewCustom.class.getDeclaredField("layout");
        layout.setAccessible(true);
        // The field is private and static, so it is cleared through reflection with a null
        // receiver.
        layout.set(null, null);
        mActivity = Robolectric.buildActivity(QooAppUnityPlayerActivity.class).setup().get();
        mBrowser = new WebViewCustom();
        // Init adds its overlay to this activity's content view, so it must come after setup.
        mBrowser.Init("WebObj");
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // The overlay holds the WebView alone; any other child would break the cast below.
        assertEquals(1, overlay.getChildCount());
        mWebView = (WebView) overlay.getChildAt(0);
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    private static List<String> unityMessages() {
        // The messages keep their logging order, so tests can compare whole lists.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void loadedPageReachesTheGameObjectThroughUnityLinks() {
        mBrowser.LoadURL("http://game.example/news");
        assertEquals("http://game.example/news", shadowOf(mWebView).getLastLoadedUrl());
        // Loaded pages get no universal access from file URLs.
        assertFalse(mWebView.getSettings().getAllowUniversalAccessFromFileURLs());

        // A unity: link is taken by the app, and the text after the colon goes to OnJSCall.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "unity:hello"));
        assertEquals(List.of("WebObj.OnJSCall(hello)"), unityMessages());
    }

    @Test
    public void otherSchemesOpenInTheSystemAndWebLinksStayInTheView() {
        // A non-web scheme is taken by the app and handed to the system as an ACTION_VIEW intent,
        // with the whole URL as its data.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "market://details?id=x"));
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());

        // Returning false lets the WebView load an https page itself.
        assertFalse(mClient.shouldOverrideUrlLoading(mWebView, "https://game.example/"));
    }

    @Test
    public void keyboardIsVisibleOnceTheFrameIsShorterThanTheRootByMoreThanAThirdOfTheDisplay() {
        View root = mActivity.getWindow().getDecorView().getRootView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // The keyboard counts as visible only when the root is taller than the visible frame by
        // more than a third of the display. For example, with a display 1920 tall, a third is 640.
        // If the frame is 1800, a root of 2440 reads hidden and a root of 2441 reads visible.
        int limit = frame.height() + mActivity.getWindowManager().getDefaultDisplay().getHeight() / 3;

        root.layout(0, 0, root.getWidth(), limit);
        // Each global layout makes the listener compare heights again; these two dispatches give
        // false and then true.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, root.getWidth(), limit + 1);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of("WebObj.SetKeyboardVisible(false)", "WebObj.SetKeyboardVisible(true)"), unityMessages());
    }
}

// Plays Unity's part and no more. It calls the game's activity, a deep link and the
// in-game browser as Unity (C#) would, and prints each message that reaches Unity (tag Unity) and
// each URL a WebView was given. It records nothing paid. Run: mvn -B test -Dtest=UnityHostExample
package jp.co.fenbenia;

import static com.alvebex.payment.SdkTestSupport.runFor;
import static com.alvebex.payment.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvebex.payment.BossGameFragment;

import jp.co.fenbenia.qoolib.QooAppUnityPlayerActivity;
import jp.co.fenbenia.ricklauncher.IntentReceiveActivity;
import jp.co.fenbenia.ricklauncher.WebViewCustom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnitysPart() throws Exception {
        // Sends log lines to stdout, so messages to Unity are printed.
        ShadowLog.stream = System.out;
        // Unlike the tests, the SDK is not reset here; only the server is started.
        PaymentServer.start();
        QooAppUnityPlayerActivity game = Robolectric.buildActivity(QooAppUnityPlayerActivity.class).setup().get();

        game.initBossGame("player-1");
        game.showPaymentUI("gem_pack_1");
        // The WebView gets the client page only after the server answers, so this waits for that
        // URL.
        waitFor(() -> dialog(game) != null
                && String.valueOf(shadowOf(dialog(game).mWebView).getLastLoadedUrl()).contains("/client?"));
        WebView payment = dialog(game).mWebView;
        printLoaded("payment dialog", payment);
        // The dialog's client takes the purchase callback link.
        follow(payment, "https://sdk-sandbox.vendor.example/client/callback/purchase");
        // The dialog asks for purchases 3 s after the link; nothing is paid, so none is reported.
        runFor(3500);
        // Closing must remove the dialog before the deep link is opened.
        dialog(game).mClose.performClick();
        waitFor(() -> dialog(game) == null);

        Uri link = Uri.parse("rickgearth://open/spindex.php?platform=qooapp");
        System.out.println("deep link " + link);
        // Only created: the link is handled in creation.
        Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_VIEW, link)).create();

        WebViewCustom browser = new WebViewCustom();
        browser.Init("WebViewObject");
        browser.LoadURL("http://game.example/news");
        ViewGroup content = game.findViewById(android.R.id.content);
        // The browser overlay is the last child of the content view, and its WebView is its only
        // child.
        WebView page = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        printLoaded("in-game browser", page);
        // A unity: link is handed to Unity as WebViewObject.OnJSCall.
        follow(page, "unity:news_closed");
    }

    private static BossGameFragment dialog(QooAppUnityPlayerActivity game) {
        // The tag must match the one the SDK gives its dialog.
        return (BossGameFragment) game.getFragmentManager().findFragmentByTag("alveBexDialog");
    }

    private static void printLoaded(String name, WebView view) {
        System.out.println(name + " WebView loads " + shadowOf(view).getLastLoadedUrl());
    }

    /** Follows a link in the page as the WebView does: its WebViewClient decides first. */
    private static void follow(WebView view, String url) {
        // The shadow WebView does not consult its client on links, so the client is asked
        // directly.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        System.out.println("link " + url + (handled ? " (taken by the app)" : " (loads in the WebView)"));
    }
}

/*
 * Drives QooAppUnityPlayerActivity as Unity would and checks the messages it logs under the tag
 * Unity, one for each call to the PurchaseQooApp object. Each test opens the payment dialog
 * through initBossGame and showPaymentUI. It then plays a WebView callback link or the close
 * button. Finally, while the main looper runs, it waits for the exact message that outcome should
 * produce.
 */
package jp.co.fenbenia.qoolib;

import static com.alvebex.payment.SdkTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alvebex.payment.BossGameFragment;
import com.alvebex.payment.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import paymentserver.PaymentServer;

/**
 * The game's activity as Unity calls it: payment outcomes reach the Unity object PurchaseQooApp.
 */
@RunWith(RobolectricTestRunner.class)
public class QooAppUnityPlayerActivityTest {
    private QooAppUnityPlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // This runs before the activity is built, so the new activity starts from cleared static
        // SDK state.
        SdkTestSupport.resetSdk();
        mActivity = Robolectric.buildActivity(QooAppUnityPlayerActivity.class).setup().get();
    }

    private WebView openDialog(String player, String product) throws Exception {
        mActivity.initBossGame(player);
        mActivity.showPaymentUI(product);
        // The dialog counts as ready only once its WebView has loaded a URL containing /client?.
        // String.valueOf turns a not-yet-loaded null URL into the text null, so the check does not
        // throw.
        waitFor(() -> dialog() != null && dialog().mWebView != null
                && String.valueOf(shadowOf(dialog().mWebView).getLastLoadedUrl()).contains("/client?"));
        return dialog().mWebView;
    }

    private BossGameFragment dialog() {
        // The dialog is a framework fragment tagged alveBexDialog; null means it is not showing.
        return (BossGameFragment) mActivity.getFragmentManager().findFragmentByTag("alveBexDialog");
    }

    private static boolean unityGot(String message) {
        // Messages are compared whole, so a payload with a different field order or spacing does
        // not match.
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void paidPurchaseReachesUnityAndItsTokenConsumesIt() throws Exception {
        // The paid purchase is recorded before the dialog opens, so the callback can report its id
        // and token.
        PaymentServer.Purchase paid = PaymentServer.start().recordPaid("player-paid", "gem_pack_1");
        WebView webView = openDialog("player-paid", "gem_pack_1");
        // Calling the client directly plays the WebView following the purchase callback link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://sdk-sandbox.vendor.example/client/callback/purchase");
        String purchase = "PurchaseQooApp.onComplete({\"msg\": \"SUCCESS_PURCHASE\",\"purchase_id\": \"" + paid.id
                + "\",\"user_id\": \"player-paid\",\"product_id\": \"gem_pack_1\",\"token\": \"" + paid.token + "\"})";
        waitFor(() -> unityGot(purchase));

        mActivity.consumePurchase(paid.token);
        // A consume result carries only its message; every other field is logged as the text null.
        waitFor(() -> unityGot("PurchaseQooApp.onComplete({\"msg\": \"SUCCESS_CONSUME\",\"purchase_id\": \"null\","
                + "\"user_id\": \"null\",\"product_id\": \"null\",\"token\": \"null\"})"));
        // Consuming with the purchase's token marks that purchase consumed on the server.
        assertTrue(paid.consumed);
    }

    @Test
    public void declinedPaymentGivesUnityAPurchaseError() throws Exception {
        WebView webView = openDialog("player-declined", "gem_pack_1");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://sdk-sandbox.vendor.example/client/callback/purchase?message=Declined");
        // There is no wait here: the error is already logged when the callback returns.
        assertTrue(unityGot("PurchaseQooApp.onError(ERROR_PURCHASE)"));
    }

    @Test
    public void closeCircleGivesUnityACancel() throws Exception {
        openDialog("player-cancel", "gem_pack_1");
        dialog().mClose.performClick();
        // Closing the dialog reports a cancel, not an error.
        waitFor(() -> unityGot("PurchaseQooApp.onCancel(SUCCESS_CANCEL)"));
    }
}

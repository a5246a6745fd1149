/*
 * Runs the SDK end to end under Robolectric: each test gets a fresh activity and payment server,
 * calls createBossGame, and drives the payment dialog through its WebView shadow. Helpers wait for
 * a valid token, open the dialog until the WebView holds the payment page, simulate link taps
 * through the WebViewClient, and count server requests by path. The tests cover manifest
 * credentials and server choice, the page URL, back and close handling, auth failure with retry,
 * purchase callbacks and consume, hiding the dialog, a refused token, and loading page data.
 */
package com.alvebex.payment;

import static com.alvebex.payment.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.alvebex.payment.common.BossGameDataKeeper;
import com.alvebex.payment.common.model.AuthInfo;
import com.alvebex.payment.util.Installation;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import paymentserver.PaymentServer;

/**
 * The SDK as a game calls it: createBossGame in an activity, then its public calls,
 * with the payment server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class BossGameTest {
    /**
     * Base of the payment page; loaded URLs are compared to it by prefix, so query strings and sub
     * paths still match.
     */
    private static final String PAGE = "https://sdk-sandbox.vendor.example/client";
    private Activity mActivity;
    private SdkTestSupport.RecordingListener mListener;
    private PaymentServer mServer;

    @Before
    public void setUp() throws Exception {
        mActivity = SdkTestSupport.freshActivity();
        mListener = new SdkTestSupport.RecordingListener();
        mServer = PaymentServer.start();
    }

    private BossGame startWithToken(String player) throws Exception {
        BossGame bossGame = BossGame.createBossGame(mActivity, player, mListener);
        // Returns only after auth has stored a non-empty, unexpired token.
        waitFor(bossGame.authInfo()::isValid);
        return bossGame;
    }

    /** Shows the dialog and waits until its WebView holds the payment page. */
    private BossGameFragment show(BossGame bossGame, String productId) throws Exception {
        bossGame.showPaymentUI(productId);
        BossGameFragment fragment = bossGame.mAlveBexFragment;
        // mWebView can still be null right after showPaymentUI, so it is checked before its shadow
        // is read.
        waitFor(() -> fragment.mWebView != null && String.valueOf(webView(fragment).getLastLoadedUrl()).startsWith(PAGE));
        return fragment;
    }

    private static ShadowWebView webView(BossGameFragment fragment) {
        return shadowOf(fragment.mWebView);
    }

    private void follow(BossGameFragment fragment, String url) {
        WebView view = fragment.mWebView;
        // Calls the client's shouldOverrideUrlLoading directly, as a tap on a link in the page
        // would, without loading anything.
        webView(fragment).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private long count(String path) {
        return mServer.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    @Test
    public void createBossGameAuthenticatesWithTheManifestCredentials() throws Exception {
        BossGame bossGame = startWithToken("player-1");
        AuthInfo authInfo = bossGame.authInfo();
        assertEquals("1001", authInfo.getAppId());
        assertEquals("https://sdk-sandbox.vendor.example/%1$s", bossGame.getApi());
        PaymentServer.Recorded auth = mServer.requests().get(0);
        assertEquals("/auth", auth.path);
        assertEquals("player-1", auth.params.get("play_user_id"));
        // The auth request sends this installation's id, so the same value is expected on every
        // call of Installation.id.
        assertEquals(Installation.id(), auth.params.get("uuid"));
        // The app id is also written to the ALVEBEX_DATA shared preferences under app_id.
        assertEquals(authInfo.getAppId(), mActivity.getSharedPreferences("ALVEBEX_DATA", 0).getString("app_id", null));
        // A write and read back through BossGameDataKeeper must keep the token.
        BossGameDataKeeper.writeAuthInfo(mActivity, authInfo);
        assertEquals(authInfo.getToken(), BossGameDataKeeper.readAuthInfo().getToken());
    }

    @Test
    public void serverFollowsTheSandboxSetting() throws Exception {
        // This overload takes the app id and secret as arguments instead of reading them from the
        // manifest.
        BossGame bossGame = BossGame.createBossGame(mActivity, "1002", "secret", "player-12", mListener);
        bossGame.setBetaServer();
        assertEquals("https://beta-sdk-sandbox.studio.example/%1$s", bossGame.getApi());
        bossGame.setDevelServer();
        assertEquals("https://devel-sdk-sandbox.studio.example/%1$s", bossGame.getApi());
        // With sandbox off, setServer and setBetaServer pick hosts without the sandbox part.
        BossGame.setSandBox(false);
        bossGame.setServer();
        assertEquals("https://sdk.vendor.example/%1$s", bossGame.getApi());
        bossGame.setBetaServer();
        assertEquals("https://beta-sdk.studio.example/%1$s", bossGame.getApi());
        // Switching servers leaves the app id given to createBossGame in place.
        assertEquals("1002", bossGame.authInfo().getAppId());
        // The delayed auth goes back to the stand-in.
        BossGame.setSandBox(true);
        bossGame.setServer();
    }

    @Test
    public void createBossGameWithoutAppSecretSaysHowToDeclareIt() throws Exception {
        // Removes the secret from the shadowed manifest meta-data, so createBossGame finds none.
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName())
                .applicationInfo.metaData.remove("com.alvebex.APP_SECRET");
        try {
            BossGame.createBossGame(mActivity, "player-2", mListener);
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("APP_SECRET not defined."));
        }
        // A failed create leaves the SDK uninitialized.
        assertFalse(BossGame.isInitialized());
    }

    @Test
    public void appIdIsTakenAsTextOrMissing() throws Exception {
        Bundle metaData = shadowOf(mActivity.getPackageManager())
                .getInternalMutablePackageInfo(mActivity.getPackageName()).applicationInfo.metaData;
        metaData.remove("com.alvebex.APP_ID");
        try {
            BossGame.createBossGame(mActivity, "player-13", mListener);
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("APP_ID not defined."));
        }
        // An app id given as a string is kept as given.
        metaData.putString("com.alvebex.APP_ID", "rick-app");
        assertEquals("rick-app", BossGame.createBossGame(mActivity, "player-13", mListener).authInfo().getAppId());
    }

    @Test
    public void paymentDialogFetchesATokenFirstThenLoadsThePaymentPage() throws Exception {
        BossGame bossGame = BossGame.createBossGame(mActivity, "player-3", mListener);
        BossGameFragment fragment = show(bossGame, "gem_pack");
        String url = webView(fragment).getLastLoadedUrl();
        // The token, the product and sdk_version 1.9 are among the page's query parameters after
        // the '?'.
        assertTrue(url, url.startsWith(PAGE + "?"));
        assertTrue(url, url.contains("token=" + bossGame.authInfo().getToken()));
        assertTrue(url, url.contains("product_id=gem_pack"));
        assertTrue(url, url.contains("sdk_version=1.9"));
        assertTrue(fragment.getDialog().isShowing());

        boolean[] confirmed = new boolean[1];
        // The JsResult records whether the chrome client confirmed the alert; onJsAlert must
        // confirm it.
        JsResult alert = new JsResult(result -> confirmed[0] = result.getResult());
        webView(fragment).getWebChromeClient().onJsAlert(fragment.mWebView, url, "Paid", alert);
        assertTrue(confirmed[0]);
    }

    @Test
    public void backKeyGoesBackInsideThePageAndTheCloseCircleCancels() throws Exception {
        BossGameFragment fragment = show(startWithToken("player-4"), "gem_pack");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // canGoBack is forced true, so only the page check decides whether back goes into the
        // WebView.
        webView(fragment).setCanGoBack(true);
        // On the payment page itself, back is left to the dialog.
        fragment.getDialog().dispatchKeyEvent(back);
        assertEquals(0, webView(fragment).getGoBackInvocations());

        // On a sub path of the payment page, back calls goBack once and the dialog stays open.
        fragment.mWebView.loadUrl(PAGE + "/terms");
        fragment.getDialog().dispatchKeyEvent(back);
        assertEquals(1, webView(fragment).getGoBackInvocations());
        assertTrue(fragment.getDialog().isShowing());

        // The close control cancels: the listener sees one cancel and the fragment is removed.
        fragment.mClose.performClick();
        waitFor(() -> mListener.cancels == 1);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void repeatedAuthFailureShowsUnauthorizedWithRetry() throws Exception {
        final boolean[] refuse = {true};
        // While refuse[0] is true, every /auth gets a 400 with an Unauthorized JSON error; other
        // requests pass.
        BossGame.addAlveBexNetworkInterceptor(new BossGameNetworkInterceptor() {
            @Override
            public BossGameHttpResponse intercept(Chain chain) throws IOException {
                if (refuse[0] && chain.getRequest().getUrl().contains("/auth")) {
                    return new BossGameHttpResponse.Builder().setStatusCode(400)
                            .setContent("{\"error\": \"{\\\"message\\\":\\\"Unauthorized\\\",\\\"code\\\":802}\"}").build();
                }
                return chain.proceed(chain.getRequest());
            }
        });
        BossGame bossGame = BossGame.createBossGame(mActivity, "player-5", mListener);
        bossGame.showPaymentUI("gem_pack");
        BossGameFragment fragment = bossGame.mAlveBexFragment;
        // The dialog shows its error view with the server's message in place of the page.
        waitFor(() -> fragment.mViewError != null && fragment.mViewError.getVisibility() == View.VISIBLE
                && "Unauthorized".contentEquals(fragment.mTvError.getText()));
        assertEquals("Retry", fragment.mRetry.getText().toString());

        refuse[0] = false;
        // With auth allowed again, Retry fetches a token and loads the page.
        fragment.mRetry.performClick();
        waitFor(() -> String.valueOf(webView(fragment).getLastLoadedUrl()).startsWith(PAGE));
        assertTrue(bossGame.authInfo().isValid());
    }

    @Test
    public void paidPurchaseIsKeptAndReportedAfterThePayLink() throws Exception {
        BossGame bossGame = startWithToken("player-6");
        BossGameFragment fragment = show(bossGame, "gem_pack");
        // The paid purchase appears on the server only after the dialog is open; following the
        // purchase callback link then reports it.
        PaymentServer.Purchase paid = mServer.recordPaid("player-6", "gem_pack");

        follow(fragment, "https://sdk-sandbox.vendor.example/client/callback/purchase");
        waitFor(() -> !mListener.completed.isEmpty());

        Bundle values = mListener.completed.get(0);
        assertEquals("action_purchases", values.getString("call_back_type"));
        assertEquals(paid.id, values.getString("purchase_id"));
        assertEquals("player-6", values.getString("user_id"));
        assertEquals("gem_pack", values.getString("product_id"));
        assertEquals(paid.token, values.getString("token"));
        // The reported purchase is also kept by the SDK and found by its token.
        assertEquals(paid.id, bossGame.getPurchase(paid.token).getId());
    }

    @Test
    public void callbackLinksReportMessagesAndHandGoogleProductsOn() throws Exception {
        BossGameFragment fragment = show(startWithToken("player-7"), "gem_pack");

        // A message query on the purchase callback becomes an action_purchases error, with its
        // text decoded from %20.
        follow(fragment, "https://sdk-sandbox.vendor.example/client/callback/purchase?message=Card%20declined");
        assertEquals("Card declined", mListener.errors.get(0).getErrorMsg());
        assertEquals("action_purchases", mListener.errors.get(0).getType());

        // The google callback hands its product_id to the listener's wallet list.
        follow(fragment, "https://sdk-sandbox.vendor.example/client/callback/google?product_id=gem_pack");
        assertEquals("gem_pack", mListener.wallets.get(0));

        follow(fragment, "https://sdk-sandbox.vendor.example/client/callback");
        // The dialog, the message link and the bare callback link each poll once; nothing was paid,
        // so no poll reports a purchase.
        waitFor(() -> count("/api/purchases") == 3);
        SdkTestSupport.runFor(300);
        assertTrue(mListener.completed.isEmpty());
    }

    @Test
    public void consumeSendsTheKeptPurchaseAndIgnoresUnknownTokens() throws Exception {
        BossGame bossGame = startWithToken("player-8");
        show(bossGame, "gem_pack");
        PaymentServer.Purchase paid = mServer.recordPaid("player-8", "gem_pack");
        // Waits until a poll has stored the paid purchase, since consume works from kept
        // purchases.
        waitFor(() -> bossGame.getPurchase(paid.token) != null);

        bossGame.consumePurchase("unknown-token");
        SdkTestSupport.runFor(300);
        // An unknown token sends no consume request at all.
        assertEquals(0, count("/api/purchase/consume"));

        bossGame.consumePurchase(paid.token);
        waitFor(() -> consumed() != null);
        Bundle values = consumed();
        assertEquals("gem_pack", values.getString("product_id"));
        assertTrue(paid.consumed);
        PaymentServer.Recorded consume = mServer.requests().stream()
                .filter(r -> r.path.equals("/api/purchase/consume")).findFirst().get();
        // The consume request carries the kept purchase's id and token as params.
        assertEquals(paid.id, consume.params.get("id"));
        assertEquals(paid.token, consume.params.get("token"));

        bossGame.consumePurchase(paid.token);
        waitFor(() -> mListener.errors.size() == 1);
        // A second consume of the same token reports an error of type action_purchases_consume.
        assertEquals("action_purchases_consume", mListener.errors.get(0).getType());
    }

    private Bundle consumed() {
        return mListener.completed.stream()
                .filter(b -> "action_purchases_consume".equals(b.getString("call_back_type"))).findFirst().orElse(null);
    }

    @Test
    public void hidePaymentUiClosesWithoutCancel() throws Exception {
        BossGame bossGame = startWithToken("player-9");
        BossGameFragment fragment = show(bossGame, null);
        // A null product id leaves product_id out of the page URL.
        assertFalse(webView(fragment).getLastLoadedUrl().contains("product_id"));

        bossGame.hidePaymentUI();
        waitFor(() -> !fragment.isAdded());
        // Hiding is not a cancel, so the listener's cancel count stays 0.
        assertEquals(0, mListener.cancels);
    }

    @Test
    public void refusedTokenIsDroppedAndANewOneFetched() throws Exception {
        BossGame bossGame = startWithToken("player-10");
        // The server never issued this token. The first request with it gets Unauthorized, then
        // the SDK drops it and authenticates again, which makes two /auth requests.
        bossGame.authInfo().setToken("never-issued");
        show(bossGame, "gem_pack");

        waitFor(() -> !mListener.errors.isEmpty());
        assertEquals("Unauthorized", mListener.errors.get(0).getErrorMsg());
        waitFor(() -> bossGame.authInfo().isValid() && !"never-issued".equals(bossGame.authInfo().getToken()));
        assertEquals(2, count("/auth"));
    }

    @Test
    public void paymentPageDataIsShownOrTheErrorView() throws Exception {
        BossGameFragment fragment = show(startWithToken("player-11"), "gem_pack");

        // For the page URL, the fetched page is loaded into the WebView as data. It holds the
        // purchase callback link and the product id.
        fragment.readPaymentUrlData(PAGE + "?product_id=gem_pack");
        waitFor(() -> webView(fragment).getLastLoadData() != null);
        assertTrue(webView(fragment).getLastLoadData().data.contains("/client/callback/purchase"));
        assertTrue(webView(fragment).getLastLoadData().data.contains("gem_pack"));

        // A path the server does not serve shows the error view and hides the WebView.
        fragment.readPaymentUrlData("https://sdk-sandbox.vendor.example/missing");
        waitFor(() -> fragment.mViewError.getVisibility() == View.VISIBLE);
        assertNotEquals(View.VISIBLE, fragment.mWebView.getVisibility());
    }
}

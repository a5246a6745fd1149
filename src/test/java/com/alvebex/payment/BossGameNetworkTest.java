/*
 * Drives the SDK's /auth request against a local payment server through one external interceptor
 * that can fail /auth on demand. mAuthFault picks a refused connection or a fixed status; when it
 * is empty, the request passes with an x-game header added. The tests count and time attempts
 * through mAuthAttempts, then clear the fault and wait for a valid token. They check growing retry
 * delays, a single final error, a pending request resent when the network returns, no retry after
 * a 400, and the headers a request carries.
 */
package com.alvebex.payment;

import static com.alvebex.payment.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/**
 * The rules the SDK's network layer rests on: retry with backoff, pending requests sent again when
 * the network returns, no retry for a 4xx, and the headers every request carries.
 */
@RunWith(RobolectricTestRunner.class)
public class BossGameNetworkTest {
    private Activity mActivity;
    private PaymentServer mServer;
    /** When each /auth attempt passed the test's interceptor. */
    private final List<Long> mAuthAttempts = new CopyOnWriteArrayList<>();
    /** What the interceptor does to /auth: "refuse", a status code to answer with, or "" to pass. */
    private volatile String mAuthFault = "";

    @Before
    public void setUp() throws Exception {
        mActivity = SdkTestSupport.freshActivity();
        mServer = PaymentServer.start();
        // A 100 ms first retry delay keeps the backoff short; the wait assertions below rest on
        // it.
        BossGameRequest.setDefaultInitialRetryDelay(100);
        BossGame.addAlveBexNetworkInterceptor(new BossGameNetworkInterceptor() {
            @Override
            public BossGameHttpResponse intercept(Chain chain) throws IOException {
                boolean isAuth = chain.getRequest().getUrl().contains("/auth");
                if (isAuth) {
                    mAuthAttempts.add(System.currentTimeMillis());
                }
                // Requests other than /auth always pass. Each gets x-game, so a test can see at
                // the server that the interceptor's rebuilt request was sent.
                if (!isAuth || mAuthFault.isEmpty()) {
                    return chain.proceed(new BossGameHttpRequest.Builder(chain.getRequest())
                            .addHeader("x-game", "rick").build());
                } else if (mAuthFault.equals("refuse")) {
                    throw new ConnectException("Connection refused");
                }
                // A 4xx fault answers with an error body whose nested JSON is empty; other fault
                // statuses answer with null content.
                String content = mAuthFault.startsWith("4") ? "{\"error\": \"{}\"}" : null;
                return new BossGameHttpResponse.Builder().setStatusCode(Integer.parseInt(mAuthFault))
                        .setContent(content).build();
            }
        });
    }

    private BossGame create(String player) {
        return BossGame.createBossGame(mActivity, player, new SdkTestSupport.RecordingListener());
    }

    @Test
    public void refusedConnectionIsRetriedWithGrowingDelays() throws Exception {
        mAuthFault = "refuse";
        BossGame bossGame = create("player-20");
        // After three refused attempts the fault is cleared, so the fourth attempt gets the token.
        waitFor(() -> mAuthAttempts.size() == 3);
        mAuthFault = "";
        waitFor(bossGame.authInfo()::isValid);

        assertEquals(4, mAuthAttempts.size());
        long firstWait = mAuthAttempts.get(1) - mAuthAttempts.get(0);
        long secondWait = mAuthAttempts.get(2) - mAuthAttempts.get(1);
        assertTrue("first wait " + firstWait, firstWait >= 100);
        // Waits of at least 100 ms and then at least 200 ms show the delay growing from the 100 ms
        // set in setUp.
        assertTrue("second wait " + secondWait, secondWait >= 200);
    }

    @Test
    public void failureToTheLastAttemptIsReportedOnce() throws Exception {
        mAuthFault = "refuse";
        create("player-24");
        List<BossGameHttpResponse> errors = new CopyOnWriteArrayList<>();
        // A second auth request with its own callback, so its errors can be counted apart from the
        // request createBossGame starts.
        new BossGameAuthRequest().onRequestAsync(new BossGameCallback() {
            @Override
            public void onApiSuccess(Object response) {
                throw new AssertionError("no success expected");
            }

            @Override
            public void onApiError(BossGameHttpResponse error) {
                errors.add(error);
            }
        });
        waitFor(() -> !errors.isEmpty());
        // One more second lets any duplicate error report arrive before the count is checked.
        SdkTestSupport.runFor(1000);
        assertEquals(1, errors.size());
        // A refused connection is reported as status 504.
        assertEquals(504, errors.get(0).getStatusCode());
    }

    @Test
    public void serverErrorAtTheLastAttemptStaysPendingUntilTheNetworkReturns() throws Exception {
        mAuthFault = "503";
        BossGame bossGame = create("player-21");
        // DEFAULT_MAX_RETRIES + 1 is the first try plus every retry.
        waitFor(() -> mAuthAttempts.size() == BossGameRequest.DEFAULT_MAX_RETRIES + 1);
        SdkTestSupport.runFor(300);
        assertFalse(bossGame.authInfo().isValid());

        mAuthFault = "";
        // A signal that the network is lost must not resend the pending request; only the
        // network's return does.
        BossGame.onNetWorkChanged(false);
        SdkTestSupport.runFor(200);
        assertEquals(BossGameRequest.DEFAULT_MAX_RETRIES + 1, mAuthAttempts.size());

        BossGame.onNetWorkChanged(true);
        waitFor(bossGame.authInfo()::isValid);
    }

    @Test
    public void clientErrorIsNotRetried() throws Exception {
        mAuthFault = "400";
        create("player-22");
        waitFor(() -> mAuthAttempts.size() == 1);
        SdkTestSupport.runFor(500);
        // A 400 is tried once, and 500 ms later it is still only once.
        assertEquals(1, mAuthAttempts.size());
    }

    @Test
    public void requestsCarrySignedAndInterceptorHeaders() throws Exception {
        BossGame bossGame = create("player-23");
        waitFor(bossGame.authInfo()::isValid);
        bossGame.showPaymentUI("gem_pack");
        waitFor(() -> mServer.requests().stream().anyMatch(r -> r.path.equals("/api/purchases")));

        PaymentServer.Recorded auth = mServer.requests().get(0);
        assertEquals(Build.VERSION.RELEASE, auth.headers.get("x-os-version"));
        // x-play-id carries 1001, the app id the tests read from the manifest.
        assertEquals("1001", auth.headers.get("x-play-id"));
        assertEquals("rick", auth.headers.get("x-game"));
        assertTrue(auth.headers.containsKey("x-time"));
        // 32 chars is the length of a hex MD5 digest.
        assertEquals(32, auth.headers.get("x-sign").length());
        // The auth request goes without x-token; the purchases request after it carries the token
        // that auth returned.
        assertFalse(auth.headers.containsKey("x-token"));

        PaymentServer.Recorded purchases = mServer.requests().get(1);
        assertEquals(bossGame.authInfo().getToken(), purchases.headers.get("x-token"));
        assertEquals("rick", purchases.headers.get("x-game"));
    }
}

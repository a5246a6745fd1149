package com.alvebex.payment;

import static com.alvebex.payment.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvebex.payment.common.model.AuthInfo;
import com.alvebex.payment.util.Installation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/**
 * The SDK's jobs as a game joins them: createBossGame in an activity, then its public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class BossGameJobsTest {
    private Activity mActivity;
    private SdkTestSupport.RecordingListener mListener;

    @Before
    public void setUp() throws Exception {
        mActivity = SdkTestSupport.freshActivity();
        mListener = new SdkTestSupport.RecordingListener();
    }

    @Test
    public void createBossGameAuthenticatesWithTheManifestCredentials() throws Exception {
        BossGame bossGame = BossGame.createBossGame(mActivity, "player-1", mListener);
        AuthInfo authInfo = bossGame.authInfo();
        assertEquals("1001", authInfo.getAppId());
        assertEquals("http://sdk-sandbox.vendor.example/%1$s", bossGame.getApi());

        waitFor(authInfo::isValid);
        PaymentServer.Recorded auth = PaymentServer.start().requests().get(0);
        assertEquals("/auth", auth.path);
        assertEquals("player-1", auth.params.get("play_user_id"));
        assertEquals(Installation.id(), auth.params.get("uuid"));
        assertTrue(authInfo.getToken().length() > 0);
    }
}

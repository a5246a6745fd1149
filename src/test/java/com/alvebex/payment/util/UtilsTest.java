/*
 * Checks Utils.getXSign, which signs a parameter map with a timestamp and the app secret of the
 * current BossGame. The result depends on the pairs, the time and the secret, but not on map
 * order.
 */
package com.alvebex.payment.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alvebex.payment.BossGame;
import com.alvebex.payment.SdkTestSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void xSignIsTheMd5OfSortedParamsTimeAndSecret() throws Exception {
        // A BossGame must exist because the secret is read from its AuthInfo.
        BossGame bossGame = BossGame.createBossGame(SdkTestSupport.freshActivity(), "player-sign",
                new SdkTestSupport.RecordingListener());
        Map<String, Object> ordered = new LinkedHashMap<>();
        ordered.put("a", 1);
        ordered.put("b", "x y");
        Map<String, Object> reversed = new LinkedHashMap<>();
        reversed.put("b", "x y");
        reversed.put("a", 1);

        String sign = Utils.getXSign(ordered, 1700000000L);
        // md5("a=1&b=x y&time=1700000000sandbox-app-secret")
        assertEquals("a074078174d67414546d60171e69759b", sign);
        // Reversed insertion gives the same sign, so the keys are sorted before joining.
        assertEquals(sign, Utils.getXSign(reversed, 1700000000L));
        // A time one second later changes the sign.
        assertNotEquals(sign, Utils.getXSign(ordered, 1700000001L));

        // Changing the secret on this instance changes the sign, so getXSign reads the secret at
        // call time.
        bossGame.authInfo().setAppSecret("other-secret");
        assertNotEquals(sign, Utils.getXSign(ordered, 1700000000L));
    }
}

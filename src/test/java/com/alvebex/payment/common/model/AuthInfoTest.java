/*
 * Checks when AuthInfo counts as valid: the token must be non-empty, and once an expiry is set,
 * that expiry must not have passed.
 */
package com.alvebex.payment.common.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthInfoTest {

    @Test
    public void tokenIsValidUntilItsExpireHasPassed() {
        // Expiry is compared in Unix seconds, so the millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000L;
        AuthInfo authInfo = new AuthInfo();
        assertFalse(authInfo.isValid());

        authInfo.setToken("");
        assertFalse(authInfo.isValid());

        authInfo.setToken("t");
        // With no expiry set, a non-empty token is not expired.
        assertFalse(authInfo.isExpire());
        assertTrue(authInfo.isValid());

        authInfo.setExpire(now + 60);
        assertFalse(authInfo.isExpire());
        assertTrue(authInfo.isValid());

        // Sixty seconds in the past is enough to make the token both expired and invalid.
        authInfo.setExpire(now - 60);
        assertTrue(authInfo.isExpire());
        assertFalse(authInfo.isValid());
    }
}

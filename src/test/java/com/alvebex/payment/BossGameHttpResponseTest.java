/*
 * Checks how BossGameHttpResponse.getError turns a failed response into a BossGameError. A 400
 * takes its message from the JSON string nested in the body's error field, and statuses 501 to 504
 * get fixed texts whatever the content.
 */
package com.alvebex.payment;

import static org.junit.Assert.assertEquals;

import com.alvebex.payment.common.model.BossGameError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossGameHttpResponseTest {

    private static BossGameHttpResponse response(int status, String content) {
        return new BossGameHttpResponse.Builder().setStatusCode(status).setContent(content).build();
    }

    @Test
    public void badRequestTakesMessageAndCodeFromTheServersErrorJson() {
        BossGameHttpResponse response = response(400, "{\"error\": \"{\\\"message\\\":\\\"Unauthorized\\\",\\\"code\\\":802}\"}");
        response.setType("action_auth");
        // setType must come before getError, since the error's type is copied from the response.
        BossGameError error = response.getError();
        assertEquals("Unauthorized", error.getErrorMsg());
        assertEquals("action_auth", error.getType());
        // After getError the status reads 802, the code from the nested JSON, not the original
        // 400.
        assertEquals(802, response.getStatusCode());
    }

    @Test
    public void statuses501To504HaveFixedTexts() {
        assertEquals("Timeout to connect to the server", response(501, "x").getError().getErrorMsg());
        assertEquals("Can not support the url format", response(502, "x").getError().getErrorMsg());
        assertEquals("Can not support the encoding", response(503, "x").getError().getErrorMsg());
        // 504 is checked with null content, and its status stays 504.
        assertEquals("Can not connect to the server", response(504, null).getError().getErrorMsg());
        assertEquals(504, response(504, null).getStatusCode());
    }
}

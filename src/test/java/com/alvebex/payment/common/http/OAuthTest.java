/*
 * Checks two static helpers of OAuth: addQueryParameters, which appends a map's pairs to a URL,
 * and percentEncode, which escapes one string.
 */
package com.alvebex.payment.common.http;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class OAuthTest {

    @Test
    public void queryParametersFollowQuestionMarkOrAmpersandAsGiven() {
        // LinkedHashMap keeps insertion order, so a=1 comes before b; the already-encoded x%20y is
        // appended unchanged.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", 1);
        params.put("b", "x%20y");
        assertEquals("http://h/p?a=1&b=x%20y", OAuth.addQueryParameters("http://h/p", params));
        // A URL that already has a query gets the new pairs after an ampersand.
        assertEquals("http://h/p?k=v&a=1&b=x%20y", OAuth.addQueryParameters("http://h/p?k=v", params));
    }

    @Test
    public void percentEncodeFollowsRfc3986() {
        assertEquals("a%20b%2A~-._%2B%26%C3%A9", OAuth.percentEncode("a b*~-._+&é"));
        // Null encodes to the empty string instead of throwing.
        assertEquals("", OAuth.percentEncode(null));
    }
}

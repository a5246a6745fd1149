package com.alvebex.payment.common.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Query building and RFC 3986 percent-encoding for request URLs.
 */
public class OAuth {

    private OAuth() {
    }

    /**
     * Appends each param as key=value, joined by "&", after "?", or after "&" when the url
     * already has a query. Values go as given: callers encode the ones that need it.
     */
    public static String addQueryParameters(String url, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(url);
        // Any "?" counts, even one inside a fragment.
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Keys and values go in raw. A null value is written as the text "null".
            sb.append(separator).append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * RFC 3986 percent-encoding of the UTF-8 text; null gives "".
     */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            // URLEncoder form-encodes. These replacements turn that into RFC 3986: "a b*~" gives
            // "a+b*%7E", which becomes "a%20b%2A~". A literal "+" is already "%2B", so it is left
            // alone.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Calls the rest of the chain first and, when the response's Content-Encoding contains gzip,
 * builds a new response with the content inflated, the total size counted in UTF-8 bytes and every
 * header but that Content-Encoding copied over. The compressed bytes are recovered from the
 * content text through ISO-8859-1, which maps each char from 0 to 255 back to one byte. The
 * inflated text is then read as UTF-8 by BossGameIOUtils. Any other response, or one with null
 * content, comes back as the same object.
 */
package com.alvebex.payment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Un-gzips the content of a response whose Content-Encoding is gzip and drops that header; any
 * other response passes unchanged.
 */
class BossGameDecompressInterceptor implements BossGameNetworkInterceptor {

    private static final String CONTENT_ENCODING = "Content-Encoding";

    @Override
    public BossGameHttpResponse intercept(Chain chain) throws IOException {
        BossGameHttpResponse response = chain.proceed(chain.getRequest());
        Map<String, String> headers = new HashMap<>();
        boolean isGzip = false;
        if (response.getAllHeaders() != null) {
            for (Map.Entry<String, String> header : response.getAllHeaders().entrySet()) {
                if (CONTENT_ENCODING.equalsIgnoreCase(header.getKey())) {
                    // Any value containing gzip counts, such as "gzip" or "x-gzip". Each matching
                    // key sets the flag again, so the last one iterated decides.
                    isGzip = header.getValue() != null && header.getValue().contains("gzip");
                    if (isGzip) {
                        continue;
                    }
                }
                headers.put(header.getKey(), header.getValue());
            }
        }
        // With null content no new response is built, so a gzip Content-Encoding header stays on
        // the response.
        if (!isGzip || response.getContent() == null) {
            return response;
        }
        // The clients keep the content as text; its chars are taken back as the raw bytes.
        byte[] compressed = response.getContent().getBytes(StandardCharsets.ISO_8859_1);
        String content = BossGameIOUtils.parseStreamToString(
                new GZIPInputStream(new ByteArrayInputStream(compressed)));
        return new BossGameHttpResponse.Builder()
                .setStatusCode(response.getStatusCode())
                .setContent(content)
                .setTotalSize(content.getBytes(StandardCharsets.UTF_8).length)
                .setReasonPhrase(response.getReasonPhrase())
                .setHeaders(headers)
                .setContentType(response.getContentType())
                .build();
    }
}

/*
 * Checks BossGameHttpClient's interceptor chain with a fake client. Its executeInternal logs each
 * send and returns a preset answer instead of using a network library. One test shows that
 * internal interceptors run in the order they were added, before any external one, and that each
 * sees the request the previous one rebuilt. The other puts BossGameDecompressInterceptor on a
 * gzip answer and then on a plain one.
 */
package com.alvebex.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossGameHttpClientTest {

    /** A client whose library answers with a fixed response and records what it was sent. */
    private static class FakeClient extends BossGameHttpClient<BossGameHttpRequest, BossGameHttpResponse> {
        /**
         * Interceptor names and sends in call order, compared by the first test as one list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Tests swap this between executes; it is returned as is, so the response's identity can
         * be checked.
         */
        BossGameHttpResponse answer = new BossGameHttpResponse.Builder().setStatusCode(200).setContent("ok").build();

        @Override
        BossGameHttpResponse executeInternal(BossGameHttpRequest request) {
            calls.add("send " + request.getHeader("x-trace"));
            return answer;
        }

        @Override
        BossGameHttpRequest getRequest(BossGameHttpRequest request) {
            return request;
        }

        @Override
        BossGameHttpResponse getResponse(BossGameHttpResponse response) {
            return response;
        }

        /**
         * Each tracing interceptor logs its name and passes on a copy of the request with its name
         * appended to x-trace. The final send therefore shows the path the request took.
         */
        BossGameNetworkInterceptor tracing(final String name) {
            return new BossGameNetworkInterceptor() {
                @Override
                public BossGameHttpResponse intercept(Chain chain) throws IOException {
                    calls.add(name);
                    String trace = chain.getRequest().getHeader("x-trace");
                    return chain.proceed(new BossGameHttpRequest.Builder(chain.getRequest())
                            .addHeader("x-trace", trace == null ? name : trace + "," + name).build());
                }
            };
        }
    }

    @Test
    public void internalInterceptorsRunBeforeExternalOnesThenTheRequestIsSent() throws IOException {
        FakeClient client = new FakeClient();
        // The external interceptor is added first on purpose: execute still places it after both
        // internal ones.
        client.addExternalInterceptor(client.tracing("external"));
        client.addInternalInterceptor(client.tracing("internal-1"));
        client.addInternalInterceptor(client.tracing("internal-2"));

        BossGameHttpResponse response = client.execute(new BossGameHttpRequest.Builder().setUrl("http://h/").build());

        assertEquals("ok", response.getContent());
        assertEquals(List.of("internal-1", "internal-2", "external", "send internal-1,internal-2,external"), client.calls);
    }

    @Test
    public void decompressInterceptorUnzipsGzipContentOnly() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("{\"a\":\"é\"}".getBytes(StandardCharsets.UTF_8));
        }
        FakeClient client = new FakeClient();
        client.addInternalInterceptor(new BossGameDecompressInterceptor());
        // The gzip bytes travel as ISO-8859-1 text, the form the interceptor turns back into
        // bytes.
        client.answer = new BossGameHttpResponse.Builder().setStatusCode(200)
                .setContent(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1))
                .setHeaders(Collections.singletonMap("Content-Encoding", "gzip")).build();
        BossGameHttpRequest request = new BossGameHttpRequest.Builder().setUrl("http://h/").build();

        BossGameHttpResponse unzipped = client.execute(request);
        // The é shows that the inflated bytes are decoded as UTF-8.
        assertEquals("{\"a\":\"é\"}", unzipped.getContent());
        assertEquals(200, unzipped.getStatusCode());
        // The gzip Content-Encoding header is dropped from the rebuilt response.
        assertNull(unzipped.getHeader("Content-Encoding"));

        client.answer = new BossGameHttpResponse.Builder().setStatusCode(200).setContent("plain")
                .setHeaders(Collections.singletonMap("Content-Type", "text/plain")).build();
        // Without a gzip Content-Encoding the very same response object comes back.
        assertSame(client.answer, client.execute(request));
    }
}

/*
 * Adapts the OkHttp client to the payment SDK's own request and response types. executeInternal
 * converts a BossGameHttpRequest into an OkHttp Request and ties the request's cancel hook to the
 * OkHttp Call. It then runs the call synchronously on the calling thread and converts the reply
 * back into a BossGameHttpResponse. GET and DELETE carry only the URL and headers, while POST and
 * PUT send the body map form-encoded. One client, set up once in the constructor, serves every
 * call.
 */
package com.alvebex.payment;

import android.net.SSLSessionCache;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;

/**
 * ApiClient using OkHttp.
 */
class BossGameOkHttpClient extends BossGameHttpClient<Request, Response> {
    private static final String TAG = BossGameOkHttpClient.class.getSimpleName();
    private OkHttpClient okHttpClient;

    /**
     * The same millisecond value sets both the connect and read timeouts. Redirects are not
     * followed, so a 3xx comes back as the response itself and isSuccessful reports it as a
     * failure.
     */
    public BossGameOkHttpClient(int socketOperationTimeout, SSLSessionCache sslSessionCache) {
        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(socketOperationTimeout, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(socketOperationTimeout, TimeUnit.MILLISECONDS);
        okHttpClient.setFollowRedirects(false);
    }

    @Override
    BossGameHttpResponse executeInternal(BossGameHttpRequest request) throws IOException {
        Request okHttpRequest = getRequest(request);
        Call okHttpCall = okHttpClient.newCall(okHttpRequest);
        // Installed before execute so a cancel() on the request during the blocking call aborts
        // the OkHttp call; a cancel made earlier only set the flag.
        setRequestCancelRunnable(request, okHttpCall);
        // Blocks until the server answers; network failures propagate as IOException.
        Response okHttpResponse = okHttpCall.execute();
        BossGameHttpResponse response = getResponse(okHttpResponse);
        // Falls back to an empty response whose status is 0.
        if (response == null) {
            response = new BossGameHttpResponse.Builder().build();
        }
        return response;
    }

    private static void setRequestCancelRunnable(BossGameHttpRequest request, final Call okHttpCall) {
        request.setCancelRunnable(new Runnable() {

            @Override
            public void run() {
                okHttpCall.cancel();
            }
        });
    }

    @Override
    BossGameHttpResponse getResponse(Response okHttpResponse) throws IOException {

        int statusCode = okHttpResponse.code();
        // The body is read fully into a string once, and later code uses content rather than
        // reading the stream again.
        String content = okHttpResponse.body().string();

        if (BossGame.isDebug()) {
            Log.d(TAG,"result:"+content);
        }
        // contentLength can be -1 when the length is unknown, and the int cast keeps it as -1.
        int totalSize = (int) okHttpResponse.body().contentLength();

        String reasonPhrase = okHttpResponse.message();

        HashMap<String, String> headers = new HashMap<>();
        // For a repeated header name only one value is kept, since header(name) returns the last
        // one.
        for (String name : okHttpResponse.headers().names()) {
            headers.put(name, okHttpResponse.header(name));
        }

        String contentType = null;
        ResponseBody responseBody = okHttpResponse.body();
        if (responseBody != null && responseBody.contentType() != null) {
            contentType = responseBody.contentType().toString();
        }
        return new BossGameHttpResponse.Builder()
                .setStatusCode(statusCode)
                .setContent(content)
                .setTotalSize(totalSize)
                .setReasonPhrase(reasonPhrase)
                .setHeaders(headers)
                .setContentType(contentType)
                .build();
    }

    @Override
    Request getRequest(BossGameHttpRequest request) throws IOException {
        Request.Builder okHttpRequestBuilder = new Request.Builder();
        BossGameRequest.Method method = request.getMethod();
        // This switch fixes the verb for bodyless methods and rejects unknown ones. POST and PUT
        // wait for the body switch below, because the library sets their verb together with the
        // body.
        switch (method) {
            case GET:
                okHttpRequestBuilder.get();
                break;
            case POST:
            case PUT:
                //body
                break;
            case DELETE:
                okHttpRequestBuilder.delete();
                break;
            default:
                throw new IllegalStateException("Unsupported http method " + method.toString());
        }

        okHttpRequestBuilder.url(request.getUrl());

        // Headers
        Headers.Builder okHttpHeadersBuilder = new Headers.Builder();

        for (Iterator<Map.Entry<String, String>> it = request.getAllHeaders().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> headerEntry = it.next();
            // String.valueOf turns a null header value into the text "null" instead of passing
            // null to the builder.
            okHttpHeadersBuilder.add(headerEntry.getKey(), String.valueOf(headerEntry.getValue()));
            if (BossGame.isDebug()) {
                Log.i(TAG, headerEntry.getKey() + "=" + headerEntry.getValue());
            }
        }
        Headers okHttpHeaders = okHttpHeadersBuilder.build();

        okHttpRequestBuilder.headers(okHttpHeaders);

        // Body
        Map<String, Object> body = request.getBody();
        switch (method) {
            case POST:
                okHttpRequestBuilder.post(parseOkHttpRequestBody(body));
                break;
            case PUT:
                okHttpRequestBuilder.put(parseOkHttpRequestBody(body));
                break;
            default:
                break;
        }

        return okHttpRequestBuilder.build();
    }

    /**
     * Each entry becomes a URL-encoded form field through String.valueOf, so 5 is sent as "5" and
     * null as "null". A null map gives an empty form.
     */
    private static RequestBody parseOkHttpRequestBody(Map<String, Object> body) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (body != null) {
            for (Iterator<Map.Entry<String, Object>> it = body.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> entry = it.next();
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
                if (BossGame.isDebug()) {
                    Log.i(TAG, entry.getKey() + "=" + entry.getValue());
                }
            }
        }
        return builder.build();
    }

    /*
     * OkHttp implementation
     */
    private static class CountingOkHttpRequestBody extends RequestBody {
        private BossGameHttpBody body;

        public CountingOkHttpRequestBody(BossGameHttpBody body) {
            this.body = body;
        }

        @Override
        public long contentLength() throws IOException {
            return body.getContentLength();
        }

        @Override
        public MediaType contentType() {
            String contentType = body.getContentType();
            return contentType == null ? null : MediaType.parse(contentType);
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            body.writeTo(bufferedSink.outputStream());
        }
    }
}

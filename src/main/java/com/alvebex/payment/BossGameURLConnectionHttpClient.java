/*
 * Sends a request over HttpURLConnection and turns the reply into a response object.
 * executeInternal opens and configures the connection through getRequest, which also writes any
 * POST body. It then registers a cancel action that disconnects the connection, and finally reads
 * status, body and headers in getResponse.
 */
package com.alvebex.payment;

import android.net.SSLSessionCache;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BossGameURLConnectionHttpClient extends BossGameHttpClient<HttpURLConnection, HttpURLConnection> {

    private static final String TAG = BossGameURLConnectionHttpClient.class.getSimpleName();
    /**
     * Applied in milliseconds to both the connect timeout and the read timeout.
     */
    private int socketOperationTimeout;

    public BossGameURLConnectionHttpClient(int socketOperationTimeout, SSLSessionCache sslSessionCache) {
        this.socketOperationTimeout = socketOperationTimeout;
    }

    @Override
    BossGameHttpResponse executeInternal(BossGameHttpRequest request) throws IOException {
        HttpURLConnection connection = getRequest(request);
        // The cancel action is registered only after getRequest returns, by which time a POST body
        // has already been written.
        setRequestCancelRunnable(request, connection);
        BossGameHttpResponse response = getResponse(connection);
        // Replaces a null result with an empty response, so callers never receive null.
        if (response == null) {
            response = new BossGameHttpResponse.Builder().build();
        }
        return response;
    }


    @Override
    HttpURLConnection getRequest(BossGameHttpRequest request) throws IOException {
        URL url = new URL(request.getUrl());
        HttpURLConnection httpURLConnection =
                (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestMethod(request.getMethod().toString());
        httpURLConnection.setConnectTimeout(socketOperationTimeout);
        httpURLConnection.setReadTimeout(socketOperationTimeout);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
        httpURLConnection.setRequestProperty("Charset", "UTF-8");
        Map<String,String> headers = request.getAllHeaders ();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpURLConnection.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
            if (BossGame.isDebug()) {
                Log.i(TAG, entry.getKey() + "=" + entry.getValue());
            }
        }
        Map<String, Object> body = request.getBody();
        // Only POST sends a body: keys are written as given, and each value is passed through
        // String.valueOf and URL-encoded in UTF-8, in the map's iteration order; for example, {a=x
        // y, b=1} becomes a=x+y&b=1.
        if ("POST".equals(request.getMethod().toString())) {
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setDoOutput(true);
            // Opening the output stream connects and sends the headers, so every request property
            // must be set before this point.
            DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());

            StringBuilder stringBuilder = new StringBuilder();
            boolean isFirst = true;
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                String separator = "";
                if (!isFirst) {
                    separator = "&";
                }
                stringBuilder.append(separator + entry.getKey() + "=");
                stringBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                isFirst = false;
                if (BossGame.isDebug()) {
                    Log.i(TAG, entry.getKey() + "=" + entry.getValue());
                }
            }
            // writeBytes writes only the low byte of each character; the URL-encoded values are
            // plain ASCII.
            out.writeBytes(stringBuilder.toString());
            out.flush();
            out.close();
        }


        return httpURLConnection;
    }

    private static void setRequestCancelRunnable(
            BossGameHttpRequest request, final HttpURLConnection connection) {
        request.setCancelRunnable(new Runnable() {
            @Override
            public void run() {
                connection.disconnect();
            }
        });
    }


    @Override
    BossGameHttpResponse getResponse(HttpURLConnection connection) throws IOException {
        int statusCode = connection.getResponseCode();
        InputStream stream;
        if (statusCode >= 400) {//getInputStream() throws for status codes of 400 or higher
            stream = connection.getErrorStream();
        } else {
            stream = connection.getInputStream();
        }
        String content = BossGameIOUtils.parseStreamToString(stream);
        if (BossGame.isDebug()) {
            Log.d(TAG, "result:" + content);
        }

        // getContentLength returns -1 when the server sends no length.
        int totalSize = connection.getContentLength();
        String reasonPhrase = connection.getResponseMessage();
        Map<String, String> headers = new HashMap<>();
        Map<String, List<String>> retHeaders = connection.getHeaderFields();
        // Multi-value headers are flattened with List.toString, so two values a and b become "[a,
        // b]"; the status line arrives under a null key, which HashMap accepts.
        for (Map.Entry<String, List<String>> entry : retHeaders.entrySet()) {
            headers.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
        }

        String contentType = connection.getContentType();
        return new BossGameHttpResponse.Builder()
                .setStatusCode(statusCode)
                .setContent(content)
                .setTotalSize(totalSize)
                .setReasonPhrase(reasonPhrase)
                .setHeaders(headers)
                .setContentType(contentType)
                .build();
    }
}

package com.alvebex.payment;

import android.net.SSLSessionCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the HTTP clients: runs each request through the internal interceptors, then the
 * external ones, and sends it with the library behind the client.
 */
abstract class BossGameHttpClient<LibraryRequest, LibraryResponse> {

    /**
     * Copy-on-write lists let interceptors be added from another thread while execute copies them.
     */
    private final List<BossGameNetworkInterceptor> mInternalInterceptors = new CopyOnWriteArrayList<>();
    private final List<BossGameNetworkInterceptor> mExternalInterceptors = new CopyOnWriteArrayList<>();

    /**
     * Sets the JVM's http.keepAlive property, which both HTTP stacks read.
     */
    public static void setKeepAlive(boolean isKeepAlive) {
        // This is a process-wide system property, so it affects every HTTP user in the app, not
        // just this client.
        System.setProperty("http.keepAlive", String.valueOf(isKeepAlive));
    }

    /**
     * Sets the JVM's http.maxConnections property, which both HTTP stacks read.
     */
    public static void setMaxConnections(int maxConnections) {
        System.setProperty("http.maxConnections", String.valueOf(maxConnections));
    }

    /**
     * The OkHttp client when OkHttp is on the classpath, else the HttpURLConnection one.
     */
    public static BossGameHttpClient createClient(int socketOperationTimeout, SSLSessionCache sslSessionCache) {
        try {
            // Only whether the class can be loaded decides the client type. Nothing is created
            // from it here.
            Class.forName("com.squareup.okhttp.OkHttpClient");
            return new BossGameOkHttpClient(socketOperationTimeout, sslSessionCache);
        } catch (ClassNotFoundException e) {
            return new BossGameURLConnectionHttpClient(socketOperationTimeout, sslSessionCache);
        }
    }

    abstract BossGameHttpResponse executeInternal(BossGameHttpRequest request) throws IOException;

    abstract LibraryRequest getRequest(BossGameHttpRequest request) throws IOException;

    abstract BossGameHttpResponse getResponse(LibraryResponse response) throws IOException;

    public void addInternalInterceptor(BossGameNetworkInterceptor interceptor) {
        mInternalInterceptors.add(interceptor);
    }

    public void addExternalInterceptor(BossGameNetworkInterceptor interceptor) {
        mExternalInterceptors.add(interceptor);
    }

    /**
     * Sends the request through the internal, then the external interceptors; the last proceed
     * executes it.
     */
    public BossGameHttpResponse execute(BossGameHttpRequest request) throws IOException {
        // Each call takes a snapshot, so an interceptor added mid-call only applies from the next
        // call. Internal interceptors always come first, whatever order the two add methods were
        // called in.
        List<BossGameNetworkInterceptor> interceptors = new ArrayList<>(mInternalInterceptors);
        interceptors.addAll(mExternalInterceptors);
        return new InterceptorChain(interceptors, 0, request).proceed(request);
    }

    /**
     * One chain object per position. Index i means interceptor i runs next, and past the end the
     * request is sent.
     */
    private class InterceptorChain implements BossGameNetworkInterceptor.Chain {
        private final List<BossGameNetworkInterceptor> mInterceptors;
        private final int mIndex;
        private final BossGameHttpRequest mRequest;

        InterceptorChain(List<BossGameNetworkInterceptor> interceptors, int index, BossGameHttpRequest request) {
            mInterceptors = interceptors;
            mIndex = index;
            mRequest = request;
        }

        @Override
        public BossGameHttpRequest getRequest() {
            return mRequest;
        }

        @Override
        public BossGameHttpResponse proceed(BossGameHttpRequest request) throws IOException {
            if (mIndex < mInterceptors.size()) {
                // The next chain carries the request given to proceed, not the original one, so a
                // rewritten request reaches every later interceptor and the library.
                return mInterceptors.get(mIndex).intercept(new InterceptorChain(mInterceptors, mIndex + 1, request));
            }
            // Only the last link sends the request. An interceptor that returns without calling
            // proceed keeps the request from being sent at all.
            return executeInternal(request);
        }
    }
}

/*
 * Carries one outgoing API call: its URL, HTTP method, header map and body map, assembled through
 * the nested Builder. Builder.setBody also signs the request. It merges the base parameters with
 * the body when the method is GET, computes a signature from them and the current time, and adds
 * the time, the signature and, when auth info is valid, the token as headers. The cancel flag and
 * cancel callback are guarded by one lock, so the callback runs only when the flag first flips.
 * The HTTP client installs that callback after the request is built.
 */
package com.alvebex.payment;

import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.common.model.AuthInfo;
import com.alvebex.payment.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A class required to make HTTP/API requests
 *内部类，用于封装通过HTTP传输的数据
 */
class BossGameHttpRequest {
    private final String url;
    private final BossGameRequest.Method method;
    private final Map<String, String> headers;
    private final Map<String, Object> body;
    private final Object lock = new Object();
    /**
     * Volatile so isCancelled() sees a cancel made on another thread without taking the lock.
     */
    private volatile boolean isCancelled;
    private Runnable cancelRunnable;

    protected BossGameHttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.body = builder.body;
        this.isCancelled = builder.isCancelled;
    }

    public String getUrl() {
        return url;
    }

    public BossGameRequest.Method getMethod() {
        return method;
    }

    public Map<String, String> getAllHeaders() {
        return headers;
    }

    public String getHeader(String headerName) {
        return headers.get(headerName);
    }

    public Map<String, Object> getBody() {
        return body;
    }

    /**
     * Only the first call sets the flag and runs the callback; later calls do nothing. If no
     * callback has been set yet, only the flag changes, and a callback set afterwards is not run
     * by this call.
     */
    public void cancel() {
        synchronized (lock) {
            if (!isCancelled) {
                this.isCancelled = true;
                if (cancelRunnable != null) {
                    cancelRunnable.run();
                }
            }
        }
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelRunnable(Runnable cancelRunnable) {
        this.cancelRunnable = cancelRunnable;
    }

    /**
     * A required Builder pattern required to safely build an instance of BossGameHttpRequest.
     */
    public static class Builder {
        protected String url;
        protected BossGameRequest.Method method;
        protected Map<String, String> headers;
        protected Map<String, Object> body;
        protected boolean isCancelled;

        /**
         * Starts with an empty header map and GET, so setBody signs under GET rules unless
         * setMethod is called before it.
         */
        public Builder() {
            this.headers = new HashMap<>();
            this.method = BossGameRequest.Method.GET;
        }

        /**
         * Copies an existing request. The header map is duplicated, so headers added here don't
         * reach the source, but the body map is shared by reference.
         */
        public Builder(BossGameHttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.headers = new HashMap<>(request.headers);
            this.body = request.body;
            this.isCancelled = request.isCancelled;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMethod(BossGameRequest.Method method) {
            this.method = method;
            return this;
        }

        /**
         * Reads the current method, so call setMethod first. Under GET the body entries join the
         * signed parameters; under POST only the base parameters are signed. One time value feeds
         * both the signature and x-time, so the two agree. With missing or invalid auth info no
         * x-token header is added.
         */
        public Builder setBody(Map<String, Object> body) {
            this.body = body;

            long time = System.currentTimeMillis();
            AuthInfo authInfo = BossGame.BossGamePlugins.get().authInfo();

            Map<String, Object> params = BossGameHelper.getBaseParams();
            if ("GET".equals(method.toString()) && body != null) {
                params.putAll(body);
            }
            String sign = Utils.getXSign(params, time);

            //get X-Time
            headers.put("x-time", String.valueOf(time));
            if (authInfo != null && authInfo.isValid()) {
                headers.put("x-token", authInfo.getToken());
            }
            headers.put("x-sign", sign);

            return this;
        }

        public Builder addHeader(String headerName, String headerValue) {
            headers.put(headerName, headerValue);
            return this;
        }

        public BossGameHttpRequest build() {
            return new BossGameHttpRequest(this);
        }
    }
}

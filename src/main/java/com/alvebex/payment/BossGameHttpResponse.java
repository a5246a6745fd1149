/*
 * Holds what the HTTP client read back from the server: status code, body text, size, reason
 * phrase, headers and content type, set through the self-typed Init/Builder pair. Callers test
 * isSuccessful and otherwise call getError to turn the response into a BossGameError. getError
 * maps the four codes 501 to 504 to fixed helper messages. For 400 it reads a message and code
 * from a JSON error object in the body, overwriting this response's own statusCode and errorMsg.
 * The type field is filled in later by the request that handles the response and is copied into
 * the error.
 */
package com.alvebex.payment;

import android.util.Log;

import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.common.model.BossGameError;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Respond to HTTP/API responses
 *内部类，通过HTTP返回的数据的封装
 */
class BossGameHttpResponse {

    private static final String TAG = BossGameHttpResponse.class.getSimpleName();

    String contentType;
    Map<String, String> headers;
    String reasonPhrase;
    int totalSize;
    String content;
    int statusCode;
    String errorMsg;
    String type;

    /**
     * Copies only the builder's fields; errorMsg and type start null and are filled by their
     * setters or by getError.
     */
    BossGameHttpResponse(Init<?> builder) {
        this.statusCode = builder.statusCode;
        this.content = builder.content;
        this.totalSize = builder.totalSize;
        this.reasonPhrase = builder.reasonPhrase;
        this.headers = builder.headers;
        this.contentType = builder.contentType;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getContentType() {
        return contentType;
    }

    public String getHeader(String headerName) {
        return headers == null ? null : headers.get(headerName);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Map<String, String> getAllHeaders() {
        return headers;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Only exactly 200 counts, so 201 or 204 are treated as failures too.
     */
    public boolean isSuccessful() {
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * For 400 the body's "error" entry is read as text and parsed again, so it may be a nested
     * object or a string holding JSON. Example: {"error":{"message":"bad sign","code":1002}} gives
     * errorMsg "bad sign" and code 1002, while a missing code gives 0. Because statusCode is
     * overwritten, a second call no longer takes the 400 branch. A parse failure is printed and
     * leaves both fields as they were. Any other code keeps whatever setErrorMsg stored.
     */
    public BossGameError getError() {
        BossGameError alveBexError = new BossGameError();
        try {
            if (statusCode == 501) {
                errorMsg = BossGameHelper.MSG_TIMEOUT_ERR;
            } else if (statusCode == 502) {
                errorMsg = BossGameHelper.MSG_URL_ERR;
            } else if (statusCode == 503) {
                errorMsg = BossGameHelper.MSG_ENCODING_ERR;
            } else if (statusCode == 504) {
                errorMsg = BossGameHelper.MSG_CONNECT_ERR;
            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                String errorElement = (new JSONObject(content)).optString("error");
                JSONObject jsonObject = new JSONObject(errorElement);
                errorMsg = jsonObject.optString("message");
                statusCode = jsonObject.optInt("code");
                if (BossGame.isDebug()) {
                    Log.e(TAG,"errorMsg:"+errorMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        alveBexError.setErrorMsg(errorMsg);
        alveBexError.setErrorCode(statusCode);
        alveBexError.setType(type);
        return alveBexError;
    }

    /**
     * T is the concrete builder type, so each setter returns self() and chained calls keep the
     * subclass type for build().
     */
    abstract static class Init<T extends Init<T>> {
        private int statusCode;
        private String content;
        private int totalSize;
        private String reasonPhrase;
        private Map<String, String> headers;
        private String contentType;

        public T setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return self();
        }

        public T setContent(String content) {
            this.content = content;
            return self();
        }

        public T setTotalSize(int totalSize) {
            this.totalSize = totalSize;
            return self();
        }

        public T setReasonPhrase(String reasonPhrase) {
            this.reasonPhrase = reasonPhrase;
            return self();
        }

        /**
         * Stores an unmodifiable copy, so later changes to the caller's map don't reach the
         * response; a null map throws here.
         */
        public T setHeaders(Map<String, String> headers) {
            this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
            return self();
        }

        public T setContentType(String contentType) {
            this.contentType = contentType;
            return self();
        }

        abstract T self();
    }

    public static class Builder extends Init<Builder> {
        @Override
        Builder self() {
            return this;
        }

        public BossGameHttpResponse build() {
            return new BossGameHttpResponse(this);
        }
    }
}

package com.alvebex.payment.common.model;

/**
 * The app's credentials, the player and the access token the SDK works with.
 */
public class AuthInfo {
    private String appId;
    private String appSecret;
    private String userId;
    private String googleKey;
    private String token;
    /**
     * Unix time in seconds at which the token stops being valid, as the auth answer's "expire"
     * gives it; 0 when none is set.
     */
    private long expire;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGoogleKey() {
        return googleKey;
    }

    public void setGoogleKey(String googleKey) {
        this.googleKey = googleKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    /**
     * True when an expire time is set and now is past it.
     */
    public boolean isExpire() {
        // Milliseconds are cut to whole seconds before the strict comparison. With expire 1000 and
        // now 1000999 ms, that gives 1000, which is not past, so the token still holds through its
        // last second.
        return expire > 0 && System.currentTimeMillis() / 1000L > expire;
    }

    /**
     * True for a non-empty token that has not expired.
     */
    public boolean isValid() {
        // A null or empty token is never valid, whatever the expire time.
        return token != null && token.length() > 0 && !isExpire();
    }
}

/*
 * Holds one purchase record with plain accessors and turns it into the Bundle that a listener's
 * onComplete receives.
 */
package com.alvebex.payment.common.model;

import android.os.Bundle;

import com.alvebex.payment.BossGame;

/**
 * A purchase as the payment server reports it.
 */
public class Purchase {
    private String id;
    private String productId;
    private String token;
    private String type;
    private boolean success;
    private String qooOrderId;
    private int purchaseState;
    private long purchaseTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getQooOrderId() {
        return qooOrderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * The values a listener's onComplete receives; user_id is the player of the SDK's current auth
     * info.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        // call_back_type is whatever setType stored; the tests see action_purchases and
        // action_purchases_consume here.
        bundle.putString("call_back_type", type);
        bundle.putString("purchase_id", id);
        // user_id is not a field of this purchase. It is read from BossGame.BossGamePlugins' auth
        // info each time a Bundle is built.
        bundle.putString("user_id", BossGame.BossGamePlugins.get().authInfo().getUserId());
        bundle.putString("product_id", productId);
        bundle.putString("token", token);
        return bundle;
    }
}

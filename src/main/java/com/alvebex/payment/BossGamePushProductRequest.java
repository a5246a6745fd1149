/*
 * Sends a finished purchase's order id, product id, token, state and time as a POST to the
 * "api/google/notify" endpoint, then reports whether the server accepted it. The HTTP client
 * form-encodes the body map. The base class handles retries and then calls onResponseAsync, which
 * reads the "success" flag on the main executor.
 */
package com.alvebex.payment;

import android.util.Log;

import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.common.model.Purchase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class BossGamePushProductRequest extends BossGameRequest {

    private static final String TAG = BossGamePushProductRequest.class.getSimpleName();
    /**
     * Set by the constructor; its getters are read only when onRequestAsync builds the body.
     */
    private Purchase purchase;

    public BossGamePushProductRequest(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    protected String getType() {
        return ACTION_PURCHASES;
    }

    @Override
    public void onRequestAsync(final BossGameCallback callback) {
        // The client turns each value into text with String.valueOf, so a null getter result is
        // sent as "null".
        Map<String, Object> body = new HashMap<>();
        body.put("order_id", purchase.getQooOrderId());
        body.put("product_id", purchase.getProductId());
        body.put("token", purchase.getToken());
        body.put("purchase_state", purchase.getPurchaseState());
        body.put("purchase_time", purchase.getPurchaseTime());
        String url = BossGameHelper.getBaseUrl("api/google/notify");
        final BossGameHttpRequest request = new BossGameHttpRequest.Builder()
                .setUrl(url)
                .setMethod(Method.POST)
                .setBody(body)
                .build();
        BossGameExecutors.io().execute(new Runnable() {
            @Override
            public void run() {
                executeAsync(request, callback);
            }
        });
    }

    @Override
    protected Object onResponseAsync(final BossGameHttpResponse response, final BossGameCallback callback) {
        BossGameExecutors.main().execute(new Runnable() {
            @Override
            public void run() {
                response.setType(getType());
                if (response.isSuccessful()) {
                    // This stays false when the content is not a JSON object or has no boolean
                    // "success", so onApiSuccess can receive false; only HTTP-level failures reach
                    // onApiError.
                    boolean isSuccessful = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response.getContent());
                        isSuccessful = jsonObject.optBoolean("success");
                    } catch (Exception e) {
                        if (BossGame.isDebug()) {
                            Log.e(TAG, "parse push purchases data error:" + e);
                        }
                    }
                    callback.onApiSuccess(isSuccessful);
                } else {
                    callback.onApiError(response);
                }
            }
        });

        return response;
    }
}

/*
 * Sends the caller's parameter map as a POST to the purchase consume endpoint on the IO executor,
 * then handles the response on the main executor. A successful response is parsed into a Purchase
 * and passed to onApiSuccess; every other outcome goes to onApiError. executeAsync, which is
 * inherited, is expected to lead back into onResponseAsync. getType tags both the response and the
 * Purchase with the consume action.
 */
package com.alvebex.payment;

import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.common.model.Purchase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BossGameConsumeRequest extends BossGameRequest {
    private static final String TAG = BossGameConsumeRequest.class.getSimpleName();
    /**
     * The map is stored as given and becomes the request body each time onRequestAsync is called.
     */
    private Map<String, Object> body;

    public BossGameConsumeRequest(Map<String, Object> parameters) {
        this.body = parameters;
    }

    @Override
    public void onRequestAsync(final BossGameCallback callback) {
        // Get the request url
        String url = BossGameHelper.getBaseUrl("api/purchase/consume");
        // Initialize the request
        final BossGameHttpRequest request = new BossGameHttpRequest.Builder()
                .setUrl(url)
                .setMethod(BossGameRequest.Method.POST)
                .setBody(body).build();
        // Only the network execution moves to the IO executor; the URL and request object are
        // built on the calling thread.
        BossGameExecutors.io().execute(new Runnable() {
            @Override
            public void run() {
                // Execute request asynchronous
                executeAsync(request, callback);
            }
        });
    }

    @Override
    protected String getType() {
        return ACTION_CONSUME;
    }

    @Override
    protected Object onResponseAsync(
            final BossGameHttpResponse response, final BossGameCallback callback) {
        // Generate the response and callback on UI thread
        BossGameExecutors.main().execute(new Runnable() {
            @Override
            public void run() {
                // Set response object type
                response.setType(getType());
                // Each response produces exactly one callback: onApiSuccess, onApiError after a
                // parse failure (which returns early), or onApiError for an unsuccessful response.
                if (response.isSuccessful()) {
                    Purchase purchase = new Purchase();
                    purchase.setType(getType());
                    // Json object example:
                    // {
                    // "success":false,
                    // "product_id":"com.1111.3333333"
                    // }
                    // Success callback, generate the Purchase object
                    try {
                        // If the content is not valid JSON, onApiError fires instead of onApiSuccess.
                        JSONObject jsonObject = new JSONObject(response.getContent());
                        // optBoolean gives false when "success" is absent, and optString gives an
                        // empty string when "product_id" is absent, so valid JSON without these
                        // keys still reaches onApiSuccess.
                        boolean isSuccess = jsonObject.optBoolean("success");
                        String productId = jsonObject.optString("product_id");
                        purchase.setSuccess(isSuccess);
                        purchase.setProductId(productId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onApiError(response);
                        return;
                    }

                    callback.onApiSuccess(purchase);
                } else {
                    // Error callback
                    callback.onApiError(response);
                }
            }
        });
        // The response is returned at once; its type is only set later, when the posted runnable
        // runs on the main thread.
        return response;
    }
}

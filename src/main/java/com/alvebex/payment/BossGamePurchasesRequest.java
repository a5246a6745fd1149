/*
 * Fetches the user's purchases with a GET on the "api/purchases" endpoint and reports the result
 * on the main executor. onRequestAsync builds the request and passes it to the inherited retrying
 * executeAsync on the io executor. Once no retry is pending, the base class calls onResponseAsync,
 * which parses a JSON array and calls either onApiSuccess or onApiError.
 */
package com.alvebex.payment;

import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.common.model.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BossGamePurchasesRequest extends BossGameRequest {

    private static final String TAG = BossGamePurchasesRequest.class.getSimpleName();

    @Override
    public String getType() {
        return ACTION_PURCHASES;
    }

    @Override
    public void onRequestAsync(final BossGameCallback callback) {
        String url = BossGameHelper.getBaseUrl("api/purchases");
        final BossGameHttpRequest request = new BossGameHttpRequest.Builder()
                .setUrl(url)
                .setMethod(Method.GET)
                .setBody(null)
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
                    // One Purchase is reused for every array element, so after the loop it holds
                    // only the last element's id, productId and token; for example, a two-element
                    // array leaves the second element's values.
                    Purchase purchase = new Purchase();
                    purchase.setType(getType());
                    try {
                        JSONArray jsonArray = new JSONArray(response.getContent());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.optString("id");
                            String productId = jsonObject.optString("productId");
                            String token = jsonObject.optString("token");
                            purchase.setType(getType());
                            purchase.setSuccess(true);
                            purchase.setId(id);
                            purchase.setProductId(productId);
                            purchase.setToken(token);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // optString gives an empty string, not null, for a missing key, so any parsed
                    // element passes this check; if it fails, the callback receives neither call.
                    if (purchase.getToken() != null){
                        callback.onApiSuccess(purchase);
                    }

                } else {
                    callback.onApiError(response);
                }
            }
        });

        return response;
    }

}

/*
 * Builds a signed GET for a payment URL with the user's token added as a query parameter, runs it
 * on the IO executor, and reports the outcome on the main executor: the raw response body on
 * success, the whole response on failure.
 */
package com.alvebex.payment;

import android.util.Log;

import com.alvebex.payment.common.http.OAuth;
import com.alvebex.payment.common.model.AuthInfo;

import java.util.HashMap;
import java.util.Map;

class BossGamePaymentUrlRequest extends BossGameRequest {
    private static final String TAG = BossGamePaymentUrlRequest.class.getSimpleName();
    private String paymentUrl;

    public BossGamePaymentUrlRequest(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    @Override
    public void onRequestAsync(final BossGameCallback callback) {
        AuthInfo authInfo = BossGame.BossGamePlugins.get().authInfo();
        Map<String, Object> body = new HashMap<>();
        // Requires stored auth info. Because the method is GET, the token goes into the query
        // string and, through setBody, into the signed parameters as well.
        body.put("token",authInfo.getToken());
        String url = OAuth.addQueryParameters(paymentUrl,body);
        if (BossGame.isDebug()) {
            Log.d(TAG,"paymentUrl:"+url);
        }


        final BossGameHttpRequest request = new BossGameHttpRequest.Builder()
                .setUrl(url)
                .setMethod(Method.GET)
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
                // Set before dispatch so that, on failure, getError on the response reports this
                // request's action type.
                response.setType(getType());
                if (response.isSuccessful()) {
                    String urlData = response.getContent();
                    callback.onApiSuccess(urlData);
                } else {
                    callback.onApiError(response);
                }
            }
        });
        return response;
    }

    @Override
    protected String getType() {
        return ACTION_PAYMENT_URL;
    }
}

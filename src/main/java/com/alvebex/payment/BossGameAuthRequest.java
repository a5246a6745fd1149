/*
 * Requests an access token. It builds a POST to the auth endpoint carrying the installation id and
 * the player's user id, sends it on the IO executor, and handles the reply on the main executor.
 * On success with a non-empty access_token, the token and its expire value are written into the
 * shared AuthInfo before onApiSuccess runs; failures go to onApiError.
 */
package com.alvebex.payment;

import android.text.TextUtils;
import android.util.Log;

import com.alvebex.payment.common.BossGameHelper;
import com.alvebex.payment.common.model.AuthInfo;
import com.alvebex.payment.util.Installation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description : 用戶認證</p>
 */
class BossGameAuthRequest extends BossGameRequest {
    private static final String TAG = BossGameAuthRequest.class.getSimpleName();

    public BossGameAuthRequest() {
    }

    @Override
    public void onRequestAsync(final BossGameCallback callback) {

        String url = BossGameHelper.getBaseUrl("auth");

        // Requires that createBossGame has already run, since get() throws otherwise.
        AuthInfo authInfo = BossGame.BossGamePlugins.get().authInfo();

        Map<String, Object> body = new HashMap<>();
        body.put("uuid", Installation.id());
        body.put("play_user_id", authInfo.getUserId());

        Log.d(TAG, url);

        final BossGameHttpRequest request = new BossGameHttpRequest.Builder().setUrl(url).setMethod(Method.POST).setBody(body).build();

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
                    try {
                        JSONObject jsonObject = new JSONObject(response.getContent());

                        String token = jsonObject.optString("access_token");
                        // optLong gives 0 when expire is missing, and optString gives an empty
                        // string, which the check below skips, keeping the old token.
                        long expire = jsonObject.optLong("expire");

                        if (!TextUtils.isEmpty(token)) {
                            BossGame.BossGamePlugins.get().authInfo().setToken(token);
                            BossGame.BossGamePlugins.get().authInfo().setExpire(expire);
                        }

                    } catch (JSONException e) {
                        // A body that is not valid JSON is only logged and still reported through
                        // onApiSuccess.
                        e.printStackTrace();
                    }

                    callback.onApiSuccess(response);
                } else {
                    callback.onApiError(response);
                }
            }
        });

        // Returns before the main-thread runnable necessarily runs, so the stored token is only
        // certain inside the callback.
        return response;
    }

    @Override
    protected String getType() {
        return ACTION_AUTH;
    }
}

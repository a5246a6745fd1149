/*
 * Builds the query URLs for the payment API. It takes the URL template from
 * BossGame.BossGamePlugins, fills in the endpoint name with String.format, and appends device and
 * SDK parameters through OAuth.addQueryParameters. The base parameters are built once and cached
 * in a static map. Each call returns a fresh copy, so callers such as getUrlPayment can add keys
 * without changing the cache. The class also holds the message and label strings shared with the
 * views.
 */
package com.alvebex.payment.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alvebex.payment.BossGame;
import com.alvebex.payment.common.http.OAuth;
import com.alvebex.payment.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BossGameHelper {

    public static final String MSG_TIMEOUT_ERR = "Timeout to connect to the server";
    public static final String MSG_URL_ERR = "Can not support the url format";
    public static final String MSG_ENCODING_ERR = "Can not support the encoding";
    public static final String MSG_AUTH_FAIL = "Unauthorized";
    public static final String MSG_CONNECT_ERR = "Can not connect to the server";
    public static final String MSG_NETWORK_SLOW = "Network problem. Please retry.";

    public static final String SDK_VERSION = "1.9";

    private static Map<String, Object> mBaseParams;
    private static String mLocale = "en";

    public static final String TEXT_RETRY = "Retry";

    public static final String TITLE_DIALOG = "Your user ID：%s";

    /**
     * With a template such as ".../%s" and api "orders", the path gets "orders" and the base
     * parameters are added as the query.
     */
    public static String getBaseUrl(final String api) {
        String baseUrl = BossGame.BossGamePlugins.get().getApi();

        String url = String.format(baseUrl, api);
        Map<String, Object> params = getBaseParams();

        return OAuth.addQueryParameters(url, params);
    }


    public static String getUrlPayment(String token, String product_id) {
        String baseUrl = BossGame.BossGamePlugins.get().getApi();
        String url = String.format(baseUrl, "client");

        // The token is always added. The product_id is added only when it is non-empty, so an
        // empty or null id leaves it out of the URL.
        Map<String, Object> params = getBaseParams();
        params.put("token", token);
        if (!TextUtils.isEmpty(product_id)) {
            params.put("product_id", product_id);
        }

        return OAuth.addQueryParameters(url, params);
    }


    public static Map<String, Object> getBaseParams() {
        Context context = BossGame.getContext();
        Map<String, Object> baseParams = new HashMap<>();

        // The cache is filled only once. If the context is null on that first call, package_id,
        // device_id and locale stay out of every later result, because the map is no longer null.
        if (mBaseParams == null) {
            mBaseParams = new HashMap<>();

            mBaseParams.put("os", OAuth.percentEncode(Build.VERSION.RELEASE));
            mBaseParams.put("device", OAuth.percentEncode(Build.DEVICE));
            mBaseParams.put("device_model", OAuth.percentEncode(Build.MODEL));
            mBaseParams.put("sdk_version", SDK_VERSION);
            if (context != null) {
                mBaseParams.put("package_id", context.getPackageName());
                mBaseParams.put("device_id", OAuth.percentEncode(Utils.getDeviceId(context)));
                mLocale = getCurrentLang(context);
                mBaseParams.put("locale", mLocale);
            }
        }

        // Copying into a new map keeps per-request keys out of the shared cache.
        baseParams.putAll(mBaseParams);
        return baseParams;
    }

    public static String getCurrentLang(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String localeName = locale.toString();
        // For example, "en_US" and "en_GB" become "en", while "zh_TW" is returned unchanged.
        if (localeName != null && localeName.contains("en_")) {
            // All English variants are reported as plain "en"
            localeName = "en";
        }
        return localeName;
    }
}

package com.alvebex.payment.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvebex.payment.BossGame;
import com.alvebex.payment.common.model.AuthInfo;

/**
 * The helper is for keeping the necessary information to sp.
 */
public class BossGameDataKeeper {
    /**
     * Static helpers only; not meant to be instantiated.
     */
    private BossGameDataKeeper() {
    }

    private final static String QOOAPP_DATA = "ALVEBEX_DATA";

    /**
     * Write data to shared preferences.
     *
     * @param context the context
     * @param authInfo the auth info
     */
    public static void writeAuthInfo(Context context, AuthInfo authInfo) {
        if (null == context || null == authInfo) {
            return;
        }

        // Reads and writes must use the same file name, or readAuthInfo gets back all-null fields.
        SharedPreferences pref = context.getSharedPreferences(QOOAPP_DATA, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("app_id", authInfo.getAppId());
        editor.putString("app_secret", authInfo.getAppSecret());
        editor.putString("user_id", authInfo.getUserId());
        editor.putString("goole_public_key", authInfo.getGoogleKey());

        // A null token leaves any earlier stored token in place.
        if (authInfo.getToken() != null) {
            editor.putString("access_token", authInfo.getToken());
        }
        // Writes synchronously, so the data is on disk when this returns.
        editor.commit();
    }

    /**
     * Read data from shared preferences.
     *
     * @return the auth info
     */
    public static AuthInfo readAuthInfo() {
        // With no context, every field stays null.
        AuthInfo authInfo = new AuthInfo();
        Context context = BossGame.getContext();

        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(QOOAPP_DATA, Context.MODE_APPEND);
            authInfo.setAppId(pref.getString("app_id", null));
            authInfo.setAppSecret(pref.getString("app_secret", null));
            authInfo.setUserId(pref.getString("user_id", null));
            authInfo.setGoogleKey(pref.getString("goole_public_key", null));
            authInfo.setToken(pref.getString("access_token", null));
        }

        return authInfo;
    }

}

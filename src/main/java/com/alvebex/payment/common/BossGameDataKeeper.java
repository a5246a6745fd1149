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
     * @param mem     the auth info
     */
    public static void writeAuthInfo(Context context, AuthInfo mem) {
        if (null == context || null == mem) {
            return;
        }

        // Reads and writes must use the same file name, or readAuthInfo gets back all-null fields.
        SharedPreferences pref = context.getSharedPreferences(QOOAPP_DATA, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("app_id", mem.getAppId());
        editor.putString("app_secret", mem.getAppSecret());
        editor.putString("user_id", mem.getUserId());
        editor.putString("goole_public_key", mem.getGoogleKey());

        // A null token leaves any earlier stored token in place.
        if (mem.getToken() != null) {
            editor.putString("access_token", mem.getToken());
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
        AuthInfo members = new AuthInfo();
        Context context = BossGame.getContext();

        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(QOOAPP_DATA, Context.MODE_APPEND);
            members.setAppId(pref.getString("app_id", null));
            members.setAppSecret(pref.getString("app_secret", null));
            members.setUserId(pref.getString("user_id", null));
            members.setGoogleKey(pref.getString("goole_public_key", null));
            members.setToken(pref.getString("access_token", null));
        }

        return members;
    }

}

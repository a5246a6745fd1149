package com.alvebex.payment.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.alvebex.payment.BossGame;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Utils {

    private Utils() {
    }

    /**
     * The application's meta-data from the manifest, or null when it can't be read.
     */
    public static Bundle getApplicationMetadata(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives null. metaData is also null when the manifest declares no
            // meta-data.
            return null;
        }
    }

    /**
     * Lowercase hex MD5 of the params sorted by key as key=value joined by "&", then
     * "&time=<time>", then the app secret of the current auth info.
     */
    public static String getXSign(Map<String, Object> params, long time) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap orders keys as Strings, so the sign does not depend on the caller's map
        // order. A null key throws here.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // Example: params {b=2, a=1}, time 5 and secret "s" hash "a=1&b=2&time=5s". With no
        // params, the text starts with "&time=".
        sb.append("&time=").append(time);
        // The secret follows the time with no separator between them.
        sb.append(BossGame.BossGamePlugins.get().authInfo().getAppSecret());
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Bytes format as two unsigned hex digits (-1 gives "ff"), so the sign is always
                // 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's Settings.Secure ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Shows the text in a short Toast.
     */
    public static void showShortText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns dp into rounded pixels.
     */
    public static int getDip(Context context, float dp) {
        // Example: 10 dp at density 1.5 gives 15 px. Halves round up.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

// Stand-in for Unity's player, the host program that loads this code: it keeps the current
// activity and writes each message meant for a Unity object to the log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "Unity";

    /**
     * The activity Unity runs in; null while Unity is not running.
     */
    public static Activity currentActivity;

    /**
     * Calls method on the Unity object gameObject with arg; here it is logged as
     * gameObject.method(arg).
     */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i(TAG, gameObject + "." + method + "(" + arg + ")");
    }
}

// Stand-in for the Facebook SDK's FacebookSdk: no real sign-in happens here.
package com.facebook;

import android.content.Context;

/**
 * Keeps whether the SDK has been initialised. Initialising does nothing else.
 */
public final class FacebookSdk {

    private static volatile boolean mInitialized = false;

    private FacebookSdk() {
    }

    /**
     * Marks the SDK initialised. The context is not used.
     */
    public static void sdkInitialize(Context context) {
        mInitialized = true;
    }

    /**
     * Returns whether sdkInitialize has been called.
     */
    public static boolean isInitialized() {
        return mInitialized;
    }
}

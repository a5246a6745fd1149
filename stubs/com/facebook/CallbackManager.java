// Stand-in for the Facebook SDK's CallbackManager: no real sign-in happens here.
package com.facebook;

import android.content.Intent;

/**
 * Receives activity results meant for Facebook login.
 */
public interface CallbackManager {

    /**
     * Handles an activity result; returns true if it was a Facebook login result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Creates callback managers.
     */
    class Factory {

        private Factory() {
        }

        /**
         * Returns a callback manager that handles no results.
         */
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, unlike Facebook's, which passes login results to callbacks.
                    return false;
                }
            };
        }
    }
}

// Stand-in for the Facebook SDK's ProfileTracker: no real sign-in happens here.
package com.facebook;

/**
 * Told when the current profile changes. No profile ever changes here, so it is never called.
 */
public abstract class ProfileTracker {

    /**
     * Called when the current profile changes from oldProfile to currentProfile.
     */
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * Stops tracking. There is nothing to stop here.
     */
    public void stopTracking() {
    }
}

// Stand-in for the Facebook SDK's FacebookCallback: no real sign-in happens here.
package com.facebook;

/**
 * Told how a Facebook operation ended.
 *
 * @param <T> the type of the result
 */
public interface FacebookCallback<T> {

    /**
     * Called when the operation succeeds with the given result.
     */
    void onSuccess(T result);

    /**
     * Called when the operation is cancelled.
     */
    void onCancel();

    /**
     * Called when the operation fails with the given error.
     */
    void onError(FacebookException error);
}

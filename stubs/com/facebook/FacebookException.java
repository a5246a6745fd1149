// Stand-in for the Facebook SDK's FacebookException: no real sign-in happens here.
package com.facebook;

/**
 * An error reported by a Facebook operation.
 */
public class FacebookException extends RuntimeException {

    /**
     * Creates an exception with the given message.
     */
    public FacebookException(String message) {
        super(message);
    }
}

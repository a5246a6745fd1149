/*
 * Pair of hooks through which requests report a success or an error response.
 */
package com.alvebex.payment;

public interface BossGameCallback {

    void onApiSuccess(Object response);

    void onApiError(BossGameHttpResponse error);

}

package com.alvebex.payment;

import java.io.IOException;

/**
 * Apply interceptors to BossGameHttpRequest before it will be submitted for an API call.
 * Clients should implement this to be able to customize their API calls.
 */
public interface BossGameNetworkInterceptor {

    /**
     * @return A BossGameHttpResponse which returns request from server.
     * @throws IOException if the request fails
     */
    BossGameHttpResponse intercept(Chain chain) throws IOException;

    /**
     * Clients can access BossGameHttpRequest thru this chain
     */
    interface Chain {

        /**
         * @return The request of this chain.
         */
        BossGameHttpRequest getRequest();

        /**
         * Proceed to next interceptor.
         *
         * @param request Request to be submitted
         * @return A BossGameHttpResponse which returns request from server.
         * @throws IOException if the request fails
         */
        BossGameHttpResponse proceed(BossGameHttpRequest request) throws IOException;
    }
}

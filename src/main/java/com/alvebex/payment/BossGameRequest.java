/*
 * Base for the payment requests: it builds an HTTP request, sends it through a shared client,
 * retries failures with growing delays, and hands the final response to the subclass. Every public
 * executeAsync overload leads to sendOneRequestAsync. That method either schedules itself again on
 * the scheduled executor and returns null, or adds or removes the pending task by type and returns
 * onResponseAsync's result. Subclasses supply getType, onRequestAsync and onResponseAsync, and may
 * override newBody. The static default client must be set before any send.
 */
package com.alvebex.payment;

import android.os.Build;
import android.util.Log;

import com.alvebex.payment.common.BossGameHelper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BossGameRequest<Response> {

    public static final String ACTION_ORDER = "action_order";
    public static final String ACTION_PURCHASES = "action_purchases";
    public static final String ACTION_CONSUME = "action_purchases_consume";
    public static final String ACTION_GOOGLE_PAY = "action_google_pay";
    public static final String ACTION_PAYMENT_URL = "action_payment_url";
    public static final String ACTION_AUTH = "action_auth";
    private static final int MAX_QUEUE_SIZE = 128;
    private static final String TAG = BossGameRequest.class.getSimpleName();
    /**
     * With 4 processors the core size is 9 and the maximum 17; threads beyond the core are created
     * only once the 128-slot queue is full, and tasks arriving after that are rejected.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 * 2 + 1;
    private static final long KEEP_ALIVE_TIME = 1L;
    protected static final int DEFAULT_MAX_RETRIES = 4;

    /**
     * Numbers threads from 1 so pool threads can be told apart in logs and thread dumps.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AlveBexRequest.NETWORK_EXECUTOR-thread-" + mCount.getAndIncrement());
        }
    };

    static final ExecutorService NETWORK_EXECUTOR = newThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(MAX_QUEUE_SIZE), sThreadFactory);

    private static ThreadPoolExecutor newThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        // allowCoreThreadTimeOut exists from API 9; on older releases idle core threads stay
        // alive, otherwise every idle thread ends after one second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    private int maxRetries;
    /**
     * The forward reference is allowed because DEFAULT_INITIAL_RETRY_DELAY is a compile-time
     * constant, so this starts at 1000 ms rather than 0.
     */
    private static long defaultInitialRetryDelay = BossGameRequest.DEFAULT_INITIAL_RETRY_DELAY;

    Method method;
    String url;
    BossGameHttpRequest request;
    /**
     * Set only by executeAsync(request, callback); for requests started through the other
     * overloads, getCallBack returns null.
     */
    BossGameCallback mCallBack;

    static final long DEFAULT_INITIAL_RETRY_DELAY = 1000L; // In milliseconds

    private static BossGameHttpClient defaultClient = null;

    public BossGameRequest() {
        maxRetries = DEFAULT_MAX_RETRIES;
    }

    public BossGameRequest(Method method, String url) {
        maxRetries = DEFAULT_MAX_RETRIES;
        this.method = method;
        this.url = url;
    }

    public static void setDefaultClient(BossGameHttpClient client) {
        defaultClient = client;
    }

    public static BossGameHttpClient getDefaultClient() {
        // Throws until setDefaultClient has received a non-null client, so every overload that
        // relies on the default client fails at once.
        if (defaultClient == null) {
            throw new IllegalStateException("Can't send AlveBex HTTPS request before AlveBex.createBossGame()");
        } else {
            return defaultClient;
        }
    }

    public static void setDefaultInitialRetryDelay(long defaultInitialRetryDelay) {
        BossGameRequest.defaultInitialRetryDelay = defaultInitialRetryDelay;
    }

    public static long getDefaultInitialRetryDelay() {
        return BossGameRequest.defaultInitialRetryDelay;
    }


    public BossGameRequest(String url) {
        this(Method.GET, url);
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Hook for PUT and POST bodies; the default null builds those requests without a body.
     */
    protected Map<String, Object> newBody(BossGameCallback callback) {
        return null;
    }

    protected BossGameHttpRequest newRequest(Method method, String url, BossGameCallback callback) {
        BossGameHttpRequest request;
        // A request already stored in the field is reused as is, and the method and url arguments
        // are ignored.
        if (this.request != null) {
            request = this.request;
        } else {
            BossGameHttpRequest.Builder requestBuilder = new BossGameHttpRequest.Builder()
                    .setMethod(method)
                    .setUrl(url);

            switch (method) {
                case DELETE:
                case GET:
                    break;
                case PUT:
                case POST:
                    Map<String, Object> body = newBody(callback);
                    requestBuilder.setBody(body);
                    break;
                default:
                    throw new IllegalStateException("Invalid method " + method);
            }
            request = requestBuilder.build();
        }

        return request;
    }

    /**
     * Synchronized on this object, so a scheduled retry waits while another attempt on the same
     * request is running.
     */
    private synchronized Response sendOneRequestAsync(final BossGameHttpClient client, final BossGameHttpRequest request, final int attemptsMade
            , final long delay, final BossGameCallback callback) {
        // Starts as an empty response, so a call with attemptsMade above maxRetries still passes
        // something to onResponseAsync.
        BossGameHttpResponse response = new BossGameHttpResponse.Builder().build();
        // Attempts up to maxRetries are sent; no retry is scheduled past it.
        if (attemptsMade <= maxRetries) {
            try {
                response = client.execute(request);
            } catch (IOException e) {
                e.printStackTrace();
                // A connection failure is recorded as 504, which isNeedReTry treats as a server
                // error when the last attempt fails this way.
                response.setStatusCode(504);
                response.setErrorMsg(BossGameHelper.MSG_CONNECT_ERR);
            }
            if (!request.isCancelled() && !response.isSuccessful()) {
                //retry
                if (response.getContent() == null && attemptsMade < maxRetries) {
                    Log.d(TAG, "Retries count: " + attemptsMade);
                    BossGameExecutors.scheduled().schedule(new Runnable() {
                        @Override
                        public void run() {
                            sendOneRequestAsync(client, request, attemptsMade + 1, delay * 2, callback);
                        }
                    }, delay, TimeUnit.MILLISECONDS);
                    // Null tells the caller that the outcome will come later from the scheduled
                    // attempt.
                    return null;
                } else {
                    BossGame.removeAlveBexTask(getType());
                }
            } else {
                BossGame.removeAlveBexTask(getType());
                //retry successfully or request canceled or not need to retry
            }
        }
        // Reached on the last allowed attempt whether it failed or not; a success here just
        // removes the task again.
        if (attemptsMade == maxRetries) {
            //out of retries: keep the task for later only on a server error
            if (isNeedReTry(response)) {
                BossGame.addAlveBexTask(getType(), this);
            } else {
                BossGame.removeAlveBexTask(getType());
            }
        }
        // onResponseAsync runs once, after the attempt that schedules no retry.
        return onResponseAsync(response, callback);
    }

    private boolean isNeedReTry(BossGameHttpResponse response) {
        //500..600: the request was handled but the server failed
        if (!response.isSuccessful() && response.getStatusCode() >= 500 && response.getStatusCode() <= 600) {
            return true;
        }
        return false;
    }

    public BossGameCallback getCallBack() {
        return mCallBack;
    }

    public abstract void onRequestAsync(BossGameCallback callback);

    public Response executeAsync() {
        return executeAsync(BossGameRequest.getDefaultClient());
    }

    public Response executeAsync(BossGameHttpRequest request, BossGameCallback callback) {
        this.mCallBack = callback;
        return executeAsync(BossGameRequest.getDefaultClient(), request, callback);
    }


    public Response executeAsync(BossGameCallback uploadAlveBexCallback, BossGameCallback alveBexCallback) {
        return executeAsync(BossGameRequest.getDefaultClient(), uploadAlveBexCallback, alveBexCallback);
    }

    public Response executeAsync(BossGameHttpClient client) {
        // The cast selects the public three-argument overload, since a bare null would also match
        // the private (client, request, callback) one.
        return executeAsync(client, (BossGameCallback) null, null);
    }

    public Response executeAsync(BossGameHttpClient client, BossGameCallback uploadAlveBexCallback, BossGameCallback alveBexCallback) {
        // The upload callback is used only by newBody; the other callback goes on to
        // onResponseAsync.
        final BossGameHttpRequest request = newRequest(method, url, uploadAlveBexCallback);
        return executeAsync(client, request, alveBexCallback);
    }

    private Response executeAsync(BossGameHttpClient client,
                                  BossGameHttpRequest request,
                                  BossGameCallback downloadAlveBexCallback) {
        // Adds up to 100% random jitter to the first delay: with the default of 1000 ms it falls
        // between 1000 and 2000 ms.
        long initialRetryDelay = defaultInitialRetryDelay + (long) (defaultInitialRetryDelay * Math.random());
        return executeAsync(client, request, 0, initialRetryDelay, downloadAlveBexCallback);
    }

    private Response executeAsync(final BossGameHttpClient client,
                                  final BossGameHttpRequest request,
                                  final int attemptsMade,
                                  final long delay,
                                  final BossGameCallback callback) {

        return sendOneRequestAsync(client, request, attemptsMade, delay, callback);
    }

    protected abstract Response onResponseAsync(final BossGameHttpResponse response, final BossGameCallback callback);


    protected abstract String getType();

    public enum Method {
        GET, POST, PUT, DELETE;

        /**
         * Accepts the exact upper-case names only; "get" or any other string throws
         * IllegalArgumentException.
         */
        public static Method fromString(String string) {
            Method method;

            switch (string) {
                case "GET":
                    method = Method.GET;
                    break;

                case "POST":
                    method = Method.POST;
                    break;

                case "PUT":
                    method = Method.PUT;
                    break;

                case "DELETE":
                    method = Method.DELETE;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid http method: <" + string + ">");
            }

            return method;
        }

        @Override
        public String toString() {
            String string;

            switch (this) {
                case GET:
                    string = "GET";
                    break;

                case POST:
                    string = "POST";
                    break;

                case PUT:
                    string = "PUT";
                    break;

                case DELETE:
                    string = "DELETE";
                    break;

                default:
                    throw new IllegalArgumentException("Invalid http method: <" + this + ">");
            }

            return string;
        }
    }

}

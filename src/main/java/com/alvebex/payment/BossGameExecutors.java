package com.alvebex.payment;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The executors the SDK runs its work on.
 */
class BossGameExecutors {

    /**
     * One thread, so delayed tasks never overlap and run in the order they fall due.
     */
    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(1);

    private static final Executor MAIN = new Executor() {
        // The Handler is bound to the main looper once, when the class loads.
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // The task is queued behind pending messages even when the caller is already on the
            // main thread; it never runs inline.
            mHandler.post(runnable);
        }
    };

    private BossGameExecutors() {
    }

    /**
     * The pool for network calls.
     */
    static ExecutorService io() {
        // No pool of its own: this shares the request class's network pool.
        return BossGameRequest.NETWORK_EXECUTOR;
    }

    /**
     * Runs tasks on the main looper.
     */
    static Executor main() {
        return MAIN;
    }

    /**
     * The one shared executor for delayed tasks.
     */
    static ScheduledExecutorService scheduled() {
        return SCHEDULED;
    }
}

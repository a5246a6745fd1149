package com.alvebex.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.alvebex.payment.common.OnBossGameDialogListener;
import com.alvebex.payment.common.model.BossGameError;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

import paymentserver.PaymentServer;

/**
 * Shared set-up for the SDK's tests: a fresh SDK against the payment server stand-in, a listener
 * that records what it hears, and a wait that runs the paused main looper.
 */
public class SdkTestSupport {

    /**
     * Clears the SDK's static state, starts the stand-in and makes a fresh activity.
     */
    public static Activity freshActivity() throws Exception {
        // Resets before the activity is built, so the activity starts against a fresh SDK.
        resetSdk();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Clears the SDK's static state, picks the sandbox and starts the stand-in.
     */
    public static void resetSdk() throws Exception {
        // Drains first, so requests from an earlier test cannot finish into the state reset below.
        drain();
        BossGame.reset();
        setStatic(BossGameFragment.class, "mAuthInfo", null);
        setStatic(BossGame.class, "mAlveBexTaskList", null);
        BossGame.setSandBox(true);
        // Puts back the default retry delay in case an earlier test changed it.
        BossGameRequest.setDefaultInitialRetryDelay(BossGameRequest.DEFAULT_INITIAL_RETRY_DELAY);
        PaymentServer.start().clearRequests();
    }

    /**
     * Drops the delayed work an earlier test left and lets its running requests finish.
     */
    private static void drain() throws Exception {
        ScheduledThreadPoolExecutor scheduled = (ScheduledThreadPoolExecutor) BossGameExecutors.scheduled();
        ThreadPoolExecutor io = (ThreadPoolExecutor) BossGameExecutors.io();
        // Dropping the queue discards pending delayed tasks; tasks already running are waited for
        // next.
        scheduled.getQueue().clear();
        // The io queue must be empty too, since queued work would otherwise start after the reset.
        waitFor(() -> scheduled.getActiveCount() == 0 && io.getActiveCount() == 0 && io.getQueue().isEmpty());
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // field.set(null, ...) works only for static fields; an instance field would throw.
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The main looper is paused, so posted callbacks run only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so one met at the last moment still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Gives background threads time to post their results.
            Thread.sleep(20);
        }
    }

    /**
     * Lets delayed work run for the given time while the main looper keeps going.
     */
    public static void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The main looper is idled about every 20 ms for the whole period.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Records each call a dialog listener receives.
     */
    public static class RecordingListener implements OnBossGameDialogListener {
        /**
         * Thread-safe lists and a volatile count let the test thread read what callbacks add from
         * any thread.
         */
        public final List<Bundle> completed = new CopyOnWriteArrayList<>();
        public final List<BossGameError> errors = new CopyOnWriteArrayList<>();
        public final List<String> wallets = new CopyOnWriteArrayList<>();
        public volatile int cancels;

        @Override
        public void onGoogleWallet(String url) {
            wallets.add(url);
        }

        @Override
        public void onComplete(Bundle values) {
            completed.add(values);
        }

        @Override
        public void onCancel() {
            cancels++;
        }

        @Override
        public void onError(BossGameError error) {
            errors.add(error);
        }
    }
}

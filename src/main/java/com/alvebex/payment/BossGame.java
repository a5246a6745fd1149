/*
 * Sets up and holds the single payment SDK instance. createBossGame builds a BossGamePlugins
 * object, which keeps the Activity context, and stores it in the static instance under LOCK. It
 * then configures the shared HTTP client and attaches any interceptors queued beforehand. The
 * instance owns the auth data, the payment dialog fragment, the chosen API server and a
 * token-keyed purchase map, while static fields track sandbox mode, queued interceptors and
 * retryable request tasks. Sandbox mode and interceptors must be set before createBossGame;
 * afterwards interceptor changes throw, and get() throws until creation.
 */
package com.alvebex.payment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.alvebex.payment.common.BossGameDataKeeper;
import com.alvebex.payment.common.OnBossGameDialogListener;
import com.alvebex.payment.common.model.AuthInfo;
import com.alvebex.payment.common.model.Purchase;
import com.alvebex.payment.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BossGame {

    public static final String GOOGLE_AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";

    protected static final String URL_ALVEBEX = "https://sdk.vendor.example/%1$s";

    protected static final String URL_ALVEBEX_SANDBOX = "https://sdk-sandbox.vendor.example/%1$s";

    protected static final String URL_ALVEBEX_BETA = "https://beta-sdk.studio.example/%1$s";

    protected static final String URL_ALVEBEX_BETA_SANDBOX = "https://beta-sdk-sandbox.studio.example/%1$s";

    protected static final String URL_ALVEBEX_DEVEL = "https://devel-sdk.studio.example/%1$s";

    protected static final String URL_ALVEBEX_DEVEL_SANDBOX = "https://devel-sdk-sandbox.studio.example/%1$s";

    /**
     * Base URL pattern with one %1$s slot, chosen by the set*Server methods from isDebug() at the
     * time they run, so a later setSandBox has no effect until one of them runs again.
     */
    protected String server = URL_ALVEBEX;

    /**
     * Static, so sandbox mode is global; the constructor reads it through setServer, so setSandBox
     * must come before createBossGame to affect the initial server.
     */
    private static boolean mDebug = false;

    private final static Object LOCK = new Object();

    protected static BossGame instance;

    protected BossGameFragment mAlveBexFragment;

    /**
     * Interceptors queued while no instance exists; they are attached once to the REST client and
     * the list is then set to null.
     */
    private static List<BossGameNetworkInterceptor> interceptors;

    /**
     * Requests keyed by hash that onNetWorkChanged runs again when the network becomes available.
     */
    private static Map<String, BossGameRequest> mAlveBexTaskList;

    private Map<String, Purchase> mAllPurchases = new HashMap<>();

    protected BossGame() {
    }

    public void setServer() {
        if (isDebug()) {
            server = URL_ALVEBEX_SANDBOX;
        } else {
            server = URL_ALVEBEX;
        }
    }

    public void setBetaServer() {
        if (isDebug()) {
            server = URL_ALVEBEX_BETA_SANDBOX;
        } else {
            server = URL_ALVEBEX_BETA;
        }
    }

    public void setDevelServer() {
        if (isDebug()) {
            server = URL_ALVEBEX_DEVEL_SANDBOX;
        } else {
            server = URL_ALVEBEX_DEVEL;
        }
    }

    /**
     * Ignores a null purchase or one without a token; a second purchase with the same token
     * replaces the first.
     */
    public void addPurchase(Purchase purchase) {
        if (purchase != null && purchase.getToken() != null) {
            mAllPurchases.put(purchase.getToken(), purchase);
        }
    }

    /**
     * Returns null for an unknown token, including null, since no null key is ever stored.
     */
    public Purchase getPurchase(String token) {
        return mAllPurchases.containsKey(token) ? mAllPurchases.get(token) : null;
    }

    private AuthInfo mAuthInfo;

    private OnBossGameDialogListener mDialogListener;

    public static BossGame createBossGame(Context context, String app_id, String app_secret, String player_id, final OnBossGameDialogListener listener) {
        // Creates and publishes the instance, so isInitialized() is true from here and the calls
        // below can reach it through get().
        BossGamePlugins.initialize(context, app_id, app_secret, player_id, listener); // should always be first

        BossGameHttpClient.setKeepAlive(true);
        BossGameHttpClient.setMaxConnections(20);

        // Registers the instance's REST client as the default client for BossGameRequest; the
        // client and its header interceptor are built here on the first call.
        BossGameRequest.setDefaultClient(BossGamePlugins.get().restClient());

        // Interceptors can only be queued while no instance exists, so this is the one point where
        // they get attached.
        if (interceptors != null) {
            initializeAlveBexHttpClientsWithNetworkInterceptors();
        }

        return BossGamePlugins.get();
    }

    public static BossGame createBossGame(Context context, String player_id, final OnBossGameDialogListener listener) {

        Context applicationContext = context.getApplicationContext();

        Bundle b = Utils.getApplicationMetadata(applicationContext);

        if (b == null) {
            throw new RuntimeException("Can't get Application Metadata");
        }

        // Numeric meta-data values come back as Integer, so an id of 12345 becomes "12345";
        // otherwise the value is read as a string and stays null if absent.
        String app_id = b.get("com.alvebex.APP_ID") instanceof Integer ? String.valueOf(b.getInt("com.alvebex.APP_ID")) : null;
        if (app_id == null)
            app_id = b.getString("com.alvebex.APP_ID");
        String app_secret = b.getString("com.alvebex.APP_SECRET");

        if (app_id == null) {
            throw new RuntimeException("APP_ID not defined. You must provide APP_ID in AndroidManifest.xml.\n<meta-data\n" +
                    "    android:name=\"com.alvebex.APP_ID\"\n" +
                    "    android:value=\"<Your App Id>\" />");
        }

        if (app_secret == null) {
            throw new RuntimeException("APP_SECRET not defined. You must provide APP_SECRET in AndroidManifest.xml.\n<meta-data\n" +
                    "    android:name=\"com.alvebex.APP_SECRET\"\n" +
                    "    android:value=\"<Your App Secret>\" />");
        }

        // Passes the original context rather than the application context, because checkContext
        // later requires an Activity.
        return createBossGame(context, app_id, app_secret, player_id, listener);
    }

    private static void set(BossGame alveBex) {
        synchronized (LOCK) {
            instance = alveBex;
        }
    }

    /**
     * Throws IllegalStateException until createBossGame has run, then reads the instance under the
     * same LOCK that set and reset use.
     */
    static BossGame get() {
        if (!isInitialized()) {
            throw new IllegalStateException("`BossGame#get()` must be invoked before `BossGame#initialize(Context)`");
        }
        synchronized (LOCK) {
            return instance;
        }
    }

    static void reset() {
        synchronized (LOCK) {
            instance = null;
        }
    }

    /**
     * Falls back to the stored auth info only when none is held yet; the full constructor always
     * fills it, so the fallback serves instances built with the no-argument constructor.
     */
    public AuthInfo authInfo() {
        if (mAuthInfo == null) {
            mAuthInfo = BossGameDataKeeper.readAuthInfo();
        }

        return mAuthInfo;
    }

    protected void initBossGameFragment() {
        mAlveBexFragment = BossGameFragment.newInstance();

        mAlveBexFragment.setQooDialogListener(mDialogListener);
    }

    /**
     * Per-instance guard for lazy REST client creation, assigned first in the full constructor.
     */
    private Object lock;

    private BossGameHttpClient restClient;

    BossGameHttpClient newHttpClient() {
        // 10 * 1000 = 10000 ms, which fits in a short, whose maximum is 32767.
        short connectTimeout = 10 * 1000;
        return BossGameHttpClient.createClient(connectTimeout, null);
    }

    /**
     * Builds the client at most once; the lock makes concurrent first calls share one client.
     */
    BossGameHttpClient restClient() {
        synchronized (lock) {
            if (restClient == null) {
                restClient = newHttpClient();

                restClient.addInternalInterceptor(new BossGameNetworkInterceptor() {
                    @Override
                    public BossGameHttpResponse intercept(Chain chain) throws IOException {
                        // Adds the Android release and the app id as headers to each request that
                        // passes through this client.
                        BossGameHttpRequest originalRequest = chain.getRequest();
                        BossGameHttpRequest.Builder builder = new BossGameHttpRequest.Builder(originalRequest)
                                .addHeader("x-os-version", Build.VERSION.RELEASE)
                                .addHeader("x-play-id", mAuthInfo.getAppId());

                        BossGameHttpRequest newRequest = builder.build();

                        return chain.proceed(newRequest);
                    }
                });
            }
            return restClient;
        }
    }

    /**
     * Only the instance's REST client is configured: first a decompress interceptor, then each
     * queued interceptor as an external one in insertion order. Clearing the list afterwards makes
     * a second call do nothing.
     */
    private static void initializeAlveBexHttpClientsWithNetworkInterceptors() {
        if (interceptors != null) {
            List<BossGameHttpClient> clients = new ArrayList<BossGameHttpClient>();
            clients.add(BossGamePlugins.get().restClient());
            for (BossGameHttpClient client : clients) {
                Iterator<BossGameNetworkInterceptor> interceptorIterator = interceptors.iterator();
                client.addInternalInterceptor(new BossGameDecompressInterceptor());
                while (interceptorIterator.hasNext()) {
                    BossGameNetworkInterceptor interceptor = interceptorIterator.next();
                    client.addExternalInterceptor(interceptor);
                }
            }
            interceptors = null;
        }
    }

    /**
     * Allowed only before creation; the list is created on first use and duplicates are kept.
     */
    static void addAlveBexNetworkInterceptor(BossGameNetworkInterceptor interceptor) {
        if (isInitialized()) {
            throw new IllegalStateException("`BossGame#addAlveBexNetworkInterceptor(AlveBexNetworkInterceptor)` must " +
                    "be invoked before `BossGame#createBossGame(Context)`");
        }
        if (interceptors == null) {
            interceptors = new ArrayList<BossGameNetworkInterceptor>();
        }
        interceptors.add(interceptor);
    }

    /**
     * Allowed only before creation, and a no-op when nothing is queued.
     */
    static void removeAlveBexNetworkInterceptor(BossGameNetworkInterceptor interceptor) {
        if (isInitialized()) {
            throw new IllegalStateException("`BossGame#removeAlveBexNetworkInterceptor(AlveBexNetworkInterceptor)` must " +
                    "be invoked before `BossGame#createBossGame(Context)`");
        }
        if (interceptors != null) {
            interceptors.remove(interceptor);
        }
    }

    /**
     * Silently ignored before creation; a task whose hash is already present replaces the earlier
     * one.
     */
    public static void addAlveBexTask(String hash, BossGameRequest task) {
        if (isInitialized()) {
            if (mAlveBexTaskList == null)
                mAlveBexTaskList = new HashMap<String, BossGameRequest>();

            mAlveBexTaskList.put(hash, task);
        }
    }

    public static void removeAlveBexTask(String hash) {
        if (mAlveBexTaskList != null)
            if (isInitialized())
                mAlveBexTaskList.remove(hash);
    }

    /**
     * Reads the field without taking LOCK.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    public static Context getContext() {
        return getActivityContext().getApplicationContext();
    }

    /**
     * get() inside checkContext already throws if no instance exists; checkContext adds the
     * Activity requirement.
     */
    static Context getActivityContext() {
        checkContext();
        return BossGamePlugins.get().activityContext();
    }

    /**
     * Throws RuntimeException unless the instance holds a non-null Activity context.
     */
    static void checkContext() {
        if (BossGamePlugins.get().activityContext() == null) {
            throw new RuntimeException("Context is null. You must call BossGame.initialize(Context) before using the BossGame library.");
        } else if (!(BossGamePlugins.get().activityContext() instanceof Activity)) {
            throw new RuntimeException("Context must is Activity . You must call BossGame.initialize(Context) before using the BossGame library.");
        }
    }

    public static boolean isDebug() {
        return mDebug;
    }

    public static void setSandBox(boolean isSandBox) {
        mDebug = isSandBox;
    }

    public void consumePurchase(String purchaseToken) {
        if (mAlveBexFragment != null) {
            mAlveBexFragment.consumePurchase(purchaseToken);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAlveBexFragment != null) {
            mAlveBexFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void showPaymentUI(String productId) {
        checkContext();

        if (mAlveBexFragment != null) {
            FragmentManager fm = ((Activity) getActivityContext()).getFragmentManager();
            // Removes the fragment from the Activity's fragment manager, then shows it again under
            // the tag alveBexDialog with the new product id.
            fm.beginTransaction().remove(mAlveBexFragment).commit();
            mAlveBexFragment.setProductId(productId);
            mAlveBexFragment.show(fm, "alveBexDialog");
        }
    }

    public void showPaymentUI() {
        // Passes a null product id to the overload above.
        showPaymentUI(null);
    }

    public void hidePaymentUI() {
        if (mAlveBexFragment != null) {
            mAlveBexFragment.closeDialog();
        }
    }

    public String getApi() {
        return server;
    }

    /**
     * Runs every registered task again with its own stored callback when isEnable is true, and
     * leaves the tasks alone when it is false. Tasks stay registered after this retry.
     */
    public static void onNetWorkChanged(boolean isEnable) {

        if (mAlveBexTaskList != null) {
            for (Map.Entry<String, BossGameRequest> task : mAlveBexTaskList.entrySet()) {
                BossGameRequest requestTask = task.getValue();
                if (isEnable) {
                    requestTask.onRequestAsync(requestTask.getCallBack());
                }
            }
        }
    }

    /**
     * Concrete instance type made by createBossGame; it adds the Activity context that
     * checkContext and getActivityContext rely on.
     */
    public static class BossGamePlugins extends BossGame {

        static void initialize(Context activityContext, String app_id, String app_secret, String player_id, final OnBossGameDialogListener listener) {
            set(new BossGamePlugins(activityContext, app_id, app_secret, player_id, listener));
        }

        public static BossGamePlugins get() {
            // The cast holds because, within this class, set() is only called with a
            // BossGamePlugins.
            return (BossGamePlugins) BossGame.get();
        }

        private final Context activityContext;

        private BossGamePlugins(Context activityContext, String app_id, String app_secret, String player_id, final OnBossGameDialogListener listener) {
            super(activityContext, app_id, app_secret, player_id, listener);
            this.activityContext = activityContext;
        }

        Context activityContext() {
            return activityContext;
        }

    }

    /**
     * Order matters here. The lock comes before any restClient call, and the listener before
     * initBossGameFragment so the fragment receives it. The auth info is built before it is
     * persisted, and the fragment exists before delayToken is called on it.
     */
    private BossGame(Context activityContext, String app_id, String app_secret, String player_id, final OnBossGameDialogListener listener) {

        lock = new Object();

        mDialogListener = listener;

        mAuthInfo = new AuthInfo();
        mAuthInfo.setAppId(app_id);
        mAuthInfo.setAppSecret(app_secret);
        mAuthInfo.setUserId(player_id);

        BossGameDataKeeper.writeAuthInfo(activityContext, mAuthInfo);

        initBossGameFragment();

        // Picks the production or sandbox URL from the sandbox flag as it stands now.
        setServer();

        mAlveBexFragment.delayToken();
    }
}

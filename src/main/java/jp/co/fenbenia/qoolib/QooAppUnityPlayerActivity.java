/*
 * Bridges a Unity game to the BossGame payment SDK. Unity calls the public methods to open the
 * payment screen or consume a purchase. The SDK's dialog listener reports cancel, error and
 * completion back to the Unity object PurchaseQooApp through UnitySendMessage. initBossGame
 * creates one BossGame instance lazily, and every later call reuses it, so the user id and debug
 * flag at that first call fix the account and sandbox mode. Results reach Unity as strings: fixed
 * codes for cancel and errors, and JSON text for completions.
 */
package jp.co.fenbenia.qoolib;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.alvebex.payment.BossGame;
import com.alvebex.payment.BossGameRequest;
import com.alvebex.payment.common.OnBossGameDialogListener;
import com.alvebex.payment.common.model.BossGameError;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class QooAppUnityPlayerActivity extends UnityPlayerNativeActivity {
    private static boolean IS_DEBUG = false;
    private static boolean IS_ERROR_TEST = false;
    private static final String UnityNotifyObject = "PurchaseQooApp";
    private static final String SuccessCodePurchase = "SUCCESS_PURCHASE";
    private static final String SuccessCodeConsume = "SUCCESS_CONSUME";
    private static final String CancelCode = "SUCCESS_CANCEL";
    private static final String ErrorCodePurchase = "ERROR_PURCHASE";
    private static final String ErrorCodeConsume = "ERROR_CONSUME";
    private BossGame mBossGame;
    private String mUserId;

    /**
     * Reads the IS_DEBUG boolean from the app's manifest meta-data, where getBoolean yields false
     * for a missing key. It runs in onCreate, so a later setDebugMode call overrides it.
     */
    private void LoadDebugSetting() {
        ApplicationInfo appliInfo = null;
        try {
            appliInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        IS_DEBUG = appliInfo.metaData.getBoolean("IS_DEBUG");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadDebugSetting();
    }

    /**
     * Creates the SDK instance only on the first call; later calls keep the first user id whatever
     * user_id they pass. Sandbox mode is switched on only if debug is set at that first call, so
     * setDebugMode must come before it to matter.
     */
    public void initBossGame(String user_id) {
        if (this.mBossGame == null) {
            if (IS_DEBUG) {
                BossGame.setSandBox(true);
            }
            this.mUserId = user_id;
            this.mBossGame = BossGame.createBossGame(this, this.mUserId, new OnBossGameDialogListener() {
                @Override
                public void onCancel() {
                    UnityCall("onCancel", CancelCode);
                    hidePaymentUI();
                    Log("onCancel");
                }

                @Override
                public void onError(BossGameError e) {
                    // Only purchase and consume errors are forwarded; an error of any other type
                    // sends nothing to Unity.
                    String apiType = e.getType();
                    if (BossGameRequest.ACTION_PURCHASES.equals(apiType)) {
                        UnityCall("onError", ErrorCodePurchase);
                        Log("onError(PURCHASE)");
                    } else if (BossGameRequest.ACTION_CONSUME.equals(apiType)) {
                        UnityCall("onError", ErrorCodeConsume);
                        Log("onError(CONSUME)");
                    }
                }

                @Override
                public void onGoogleWallet(String userId) {
                }

                @Override
                public void onComplete(Bundle values) {
                    String callbackType = values.getString("call_back_type");
                    if (BossGameRequest.ACTION_PURCHASES.equals(callbackType)) {
                        String com_purchase_id = values.getString("purchase_id");
                        String com_user_id = values.getString("user_id");
                        String com_product_id = values.getString("product_id");
                        String com_token = values.getString("token");
                        // Built by plain concatenation, e.g. purchase p1 for user u1 gives {"msg":
                        // "SUCCESS_PURCHASE","purchase_id": "p1","user_id": "u1",...}.
                        String tmp_resultcode = "{\"msg\": \"" + SuccessCodePurchase + "\",\"purchase_id\": \"" + com_purchase_id + "\",\"user_id\": \"" + com_user_id + "\",\"product_id\": \"" + com_product_id + "\",\"token\": \"" + com_token + "\"}";
                        Log(tmp_resultcode);
                        hidePaymentUI();
                        UnityCall("onComplete", tmp_resultcode);
                    } else if (BossGameRequest.ACTION_CONSUME.equals(callbackType)) {
                        // Concatenating null writes the text null, so each id field of a consume
                        // result holds the quoted string "null", not a JSON null.
                        String tmp_resultcode = "{\"msg\": \"" + SuccessCodeConsume + "\",\"purchase_id\": \"" + null + "\",\"user_id\": \"" + null + "\",\"product_id\": \"" + null + "\",\"token\": \"" + null + "\"}";
                        Log(tmp_resultcode);
                        UnityCall("onComplete", tmp_resultcode);
                        hidePaymentUI();
                    }
                }
            });
        }
    }

    public void showPaymentUI() {
        // Passes the stored user id, which is null if no earlier call supplied one.
        initBossGame(this.mUserId);
        this.mBossGame.showPaymentUI();
    }

    public void showPaymentUI(String product_id) {
        initBossGame(this.mUserId);
        this.mBossGame.showPaymentUI(product_id);
    }

    public void showPaymentUI(String product_id, String user_id) {
        initBossGame(user_id);
        this.mBossGame.showPaymentUI(product_id);
    }

    /**
     * Needs an SDK instance from an earlier init call; unlike showPaymentUI it creates none.
     */
    public void hidePaymentUI() {
        this.mBossGame.hidePaymentUI();
    }

    public void consumePurchase(String purchase_id) {
        // Same precondition as hidePaymentUI: no init happens here.
        this.mBossGame.consumePurchase(purchase_id);
    }

    public void consumePurchase(String purchase_id, String user_id) {
        initBossGame(user_id);
        this.mBossGame.consumePurchase(purchase_id);
    }

    public void setDebugMode(boolean flag) {
        IS_DEBUG = flag;
    }

    public void setErrorTest(boolean flag) {
        IS_ERROR_TEST = flag;
    }

    /**
     * Shows the message as a long toast only in debug mode; otherwise it is dropped.
     */
    public void Log(String msg) {
        if (IS_DEBUG) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every result goes to the Unity object PurchaseQooApp, naming the receiving method and
     * passing one string.
     */
    public void UnityCall(String method_name, String arg) {
        UnityPlayer.UnitySendMessage(UnityNotifyObject, method_name, arg);
    }
}

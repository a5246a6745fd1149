package jp.co.fenbenia.qoolib;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.alvebex.payment.BossGame;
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

    private void LoadDebugSetting() {
        ApplicationInfo appliInfo = null;
        try {
            appliInfo = getPackageManager().getApplicationInfo(getPackageName(), 128);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        IS_DEBUG = appliInfo.metaData.getBoolean("IS_DEBUG");
    }

    @Override // com.unity3d.player.UnityPlayerNativeActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadDebugSetting();
    }

    public void initBossGame(String user_id) {
        if (this.mBossGame == null) {
            if (IS_DEBUG) {
                BossGame.setSandBox(true);
            }
            this.mUserId = user_id;
            this.mBossGame = BossGame.createBossGame(this, this.mUserId, new OnBossGameDialogListener() { // from class: jp.co.fenbenia.qoolib.QooAppUnityPlayerActivity.1
                @Override // com.alvebex.payment.common.OnBossGameDialogListener
                public void onCancel() {
                    QooAppUnityPlayerActivity.this.UnityCall("onCancel", QooAppUnityPlayerActivity.CancelCode);
                    QooAppUnityPlayerActivity.this.hidePaymentUI();
                    QooAppUnityPlayerActivity.this.Log("onCancel");
                }

                @Override // com.alvebex.payment.common.OnBossGameDialogListener
                public void onError(BossGameError e) {
                    String apiType = e.getType();
                    if ("action_purchases".equals(apiType)) {
                        QooAppUnityPlayerActivity.this.UnityCall("onError", QooAppUnityPlayerActivity.ErrorCodePurchase);
                        QooAppUnityPlayerActivity.this.Log("onError(PURCHASE)");
                    } else if ("action_purchases_consume".equals(apiType)) {
                        QooAppUnityPlayerActivity.this.UnityCall("onError", QooAppUnityPlayerActivity.ErrorCodeConsume);
                        QooAppUnityPlayerActivity.this.Log("onError(CONSUME)");
                    }
                }

                @Override // com.alvebex.payment.common.OnBossGameDialogListener
                public void onGoogleWallet(String userId) {
                }

                @Override // com.alvebex.payment.common.OnBossGameDialogListener
                public void onComplete(Bundle values) {
                    String callbackType = values.getString("call_back_type");
                    if ("action_purchases".equals(callbackType)) {
                        String com_purchase_id = values.getString("purchase_id");
                        String com_user_id = values.getString("user_id");
                        String com_product_id = values.getString("product_id");
                        String com_token = values.getString("token");
                        String tmp_resultcode = "{\"msg\": \"" + QooAppUnityPlayerActivity.SuccessCodePurchase + "\",\"purchase_id\": \"" + com_purchase_id + "\",\"user_id\": \"" + com_user_id + "\",\"product_id\": \"" + com_product_id + "\",\"token\": \"" + com_token + "\"}";
                        QooAppUnityPlayerActivity.this.Log(tmp_resultcode);
                        QooAppUnityPlayerActivity.this.hidePaymentUI();
                        QooAppUnityPlayerActivity.this.UnityCall("onComplete", tmp_resultcode);
                    } else if ("action_purchases_consume".equals(callbackType)) {
                        String tmp_resultcode2 = "{\"msg\": \"" + QooAppUnityPlayerActivity.SuccessCodeConsume + "\",\"purchase_id\": \"" + null + "\",\"user_id\": \"" + null + "\",\"product_id\": \"" + null + "\",\"token\": \"" + null + "\"}";
                        QooAppUnityPlayerActivity.this.Log(tmp_resultcode2);
                        QooAppUnityPlayerActivity.this.UnityCall("onComplete", tmp_resultcode2);
                        QooAppUnityPlayerActivity.this.hidePaymentUI();
                    }
                }
            });
        }
    }

    public void showPaymentUI() {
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

    public void hidePaymentUI() {
        this.mBossGame.hidePaymentUI();
    }

    public void consumePurchase(String purchase_id) {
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

    public void Log(String msg) {
        if (IS_DEBUG) {
            Toast.makeText(this, msg, 1).show();
        }
    }

    public void UnityCall(String method_name, String arg) {
        UnityPlayer.UnitySendMessage("PurchaseQooApp", method_name, arg);
    }
}

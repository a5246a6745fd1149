package jp.co.fenbenia.ricklauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

public class IntentReceiveActivity extends Activity {
    private static Activity mThisActivity;
    private static Handler mMoveActivityHandler = new Handler() { // from class: jp.co.fenbenia.ricklauncher.IntentReceiveActivity.1
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            if (IntentReceiveActivity.mThisActivity != null) {
                Intent intent = new Intent(IntentReceiveActivity.mThisActivity.getApplication(), UnityPlayerProxyActivity.class);
                IntentReceiveActivity.mThisActivity.startActivity(intent);
                IntentReceiveActivity.mThisActivity.finish();
                IntentReceiveActivity.mThisActivity = null;
            }
        }
    };

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (UnityPlayer.currentActivity == null) {
            // Unity is not running yet: store the query in the player prefs and launch it
            Context context = getApplicationContext();
            SharedPreferences data = context.getSharedPreferences(String.valueOf(context.getPackageName()) + ".v2.playerprefs", 0);
            SharedPreferences.Editor editor = data.edit();
            editor.putString(uri.getScheme(), uri.getQuery());
            editor.commit();
            mThisActivity = this;
            mMoveActivityHandler.sendEmptyMessageDelayed(0, 10L);
            return;
        }
        if (uri.getPath().endsWith("/spindex.php")) {
            String arg = uri.getQuery();
            UnityPlayer.UnitySendMessage("TitleView", "OnReceivePlatform", arg);
        } else {
            String url = uri.getQuery();
            UnityPlayer.UnitySendMessage("Purchase", "OnJSCall", url);
        }
        Intent nextIntent = new Intent(getApplication(), UnityPlayer.currentActivity.getClass());
        nextIntent.setFlags(536870912);
        nextIntent.addFlags(268435456);
        startActivity(nextIntent);
        finish();
    }

    @Override // android.app.Activity
    public void onBackPressed() {
    }
}

/*
 * Handles an incoming link intent and hands the query string of its data URI to the Unity game. If
 * no Unity activity exists yet, the query is saved under the URI's scheme and the Unity player is
 * started. Otherwise the query goes straight to a Unity object and the running Unity activity is
 * brought back to the front.
 */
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
    /**
     * Starts the Unity player from the saved activity and finishes it, then clears the field so a
     * repeated message does nothing.
     */
    private static Handler mMoveActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mThisActivity != null) {
                Intent intent = new Intent(mThisActivity.getApplication(), UnityPlayerProxyActivity.class);
                mThisActivity.startActivity(intent);
                mThisActivity.finish();
                mThisActivity = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (UnityPlayer.currentActivity == null) {
            // Unity is not running yet: store the query in the player prefs and launch it
            Context context = getApplicationContext();
            SharedPreferences data = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = data.edit();
            editor.putString(uri.getScheme(), uri.getQuery());
            // commit writes synchronously, so the value is stored before the Unity player starts.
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
        // SINGLE_TOP reuses the Unity activity if it is already on top rather than stacking a new
        // one.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}

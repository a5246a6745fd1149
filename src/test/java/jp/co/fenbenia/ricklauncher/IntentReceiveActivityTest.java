/*
 * Checks how IntentReceiveActivity handles rickgearth deep links. When UnityPlayer.currentActivity
 * is null, it saves the link's query in the player preferences and starts the player shortly
 * afterwards. When the game activity is running, it passes the query to a Unity object chosen by
 * the link's path and brings the game activity to the front.
 */
package jp.co.fenbenia.ricklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.time.Duration;
import java.util.stream.Collectors;

import jp.co.fenbenia.qoolib.QooAppUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Deep links into the game, with Unity not yet running and with Unity running.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {

    private static Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Only create is run, which is enough to handle the link from the VIEW intent's data.
        return Robolectric.buildActivity(IntentReceiveActivity.class, intent).create().get();
    }

    @Test
    public void linkBeforeUnityRunsIsSavedAndStartsThePlayer() {
        // Null sends the link down the not-yet-running path.
        UnityPlayer.currentActivity = null;
        Activity activity = open("rickgearth://open/spindex.php?a=1&b=2");
        Context app = activity.getApplicationContext();
        // The preferences file is the package name plus .v2.playerprefs, and the query is stored
        // under the key rickgearth without its question mark.
        assertEquals("a=1&b=2", app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0)
                .getString("rickgearth", null));

        // The player is started after a delay: nothing has started until the main looper advances
        // 10 ms.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(UnityPlayerProxyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkWhileUnityRunsGoesToUnityByPathAndBringsTheGameToFront() {
        // With the game activity set up, the links take the Unity-running path.
        Robolectric.buildActivity(QooAppUnityPlayerActivity.class).setup();
        open("rickgearth://open/spindex.php?x");
        Activity activity = open("rickgearth://open/shop?item=7");

        // The spindex.php path goes to TitleView.OnReceivePlatform and the shop path to
        // Purchase.OnJSCall, each with the link's query, in arrival order.
        assertEquals("TitleView.OnReceivePlatform(x), Purchase.OnJSCall(item=7)", ShadowLog.getLogsForTag("Unity")
                .stream().map(log -> log.msg).collect(Collectors.joining(", ")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QooAppUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // These are exactly the two flags, so the running game activity is reused rather than a
        // second one started.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }
}

// Stand-in for Unity's proxy activity, which starts the player: here a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}

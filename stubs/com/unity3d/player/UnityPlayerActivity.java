// Stand-in for the Unity engine's player activity (com.unity3d.player.UnityPlayerActivity): it
// creates the player, which makes this activity UnityPlayer.currentActivity. No engine runs.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }
}

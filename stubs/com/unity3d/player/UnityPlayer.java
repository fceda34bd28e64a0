// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which the game's
// Unity build provides: it holds the current activity and logs each message that the game's C#
// would receive, under the tag "Unity", as "gameObject.method: message".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}

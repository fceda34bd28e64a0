package com.meldelix.MeldelixUnityActivity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: the Unity player activity that a push notification's tap opens.
 */
public class MeldelixUnityActivity extends UnityPlayerActivity {
}

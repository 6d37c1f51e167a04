package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game engine's player activity, which cannot be had here: a plain Activity.
 */
public class UnityPlayerActivity extends Activity {
}

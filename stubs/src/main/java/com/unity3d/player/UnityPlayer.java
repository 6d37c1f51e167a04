/*
 * Messages are only logged here, unlike Unity, which calls the named method on the named game
 * object.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the game engine's player: a message to an engine object is logged under the tag
 * "Unity" instead of being delivered to the game.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String obj, String method, String arg) {
		Log.i("Unity", "UnitySendMessage " + obj + "." + method + "(" + arg + ")");
	}
}

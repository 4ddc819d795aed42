package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: UnitySendMessage logs,
 * under the tag "Unity", the game object, method and message that the engine would deliver.
 */
public class UnityPlayer {
    /**
     * Unlike Unity, no game object's method is ever called.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}

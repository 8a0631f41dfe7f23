package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the engine is not here): it holds the activity the game runs in and
 * prints each message that the plugins send to Unity's game objects, one line a message.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}

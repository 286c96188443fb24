// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer (the game engine is not rebuilt
// here): it keeps the current activity and prints each message the plug-ins send to the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}

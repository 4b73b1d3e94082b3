// Stand-in for the Unity engine's UnityPlayer (the engine is a host program and is not rebuilt):
// only the members the project calls. Messages meant for the scene are kept so a run can read them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every UnitySendMessage call, oldest first, as {gameObject, method, message}. */
    public static final List<String[]> sent = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sent.add(new String[]{gameObject, method, message});
    }
}

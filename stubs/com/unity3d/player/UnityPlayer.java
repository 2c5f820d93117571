package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (not served; the engine is not rebuilt here). The
 * activity that creates it becomes currentActivity, as in Unity; every message sent to the game
 * is logged and kept in {@link #messages} as {gameObject, method, text}.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static Context currentContext;
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
        currentContext = context;
        if (context instanceof Activity)
            currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + "." + method + ": " + text);
        messages.add(new String[]{gameObject, method, text});
    }
}

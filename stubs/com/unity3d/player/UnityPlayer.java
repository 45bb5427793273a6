// Stand-in for Unity's UnityPlayer: the engine is not part of this project. It keeps the current
// activity and logs each message sent to Unity under the tag "Unity" instead of delivering it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}

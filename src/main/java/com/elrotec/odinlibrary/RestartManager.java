/*
 * Keeps one shared instance that finds the UnityPlayer class, its currentActivity field and its
 * UnitySendMessage method by reflection, then reads the current activity. RestartGame uses that
 * activity to relaunch the app's launch activity in a fresh task and then ends the process.
 * UnitySendMessage forwards a method name and argument to the game object named when the instance
 * was built, and only logs when the method lookup failed. getInstance must run before
 * getInstanceInActivity returns anything but null.
 */
package com.elrotec.odinlibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RestartManager extends Activity
{


    /**
     * Set only by the first getInstance call and shared by every later caller.
     */
    private static RestartManager _instance;
    private static final String TAG = "RestartManager";
    public Activity _activity;
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

    /**
     * Receiver name fixed at construction and passed as the first argument of every forwarded
     * message.
     */
    private String gameObject;

    public static RestartManager getInstanceInActivity()
    {
        return _instance;
    }

    public static RestartManager getInstance(String objectName)
    {
        // Later calls with a different name still get the first instance, so their name is
        // ignored.
        if (_instance == null)
        {
            _instance = new RestartManager(objectName);
        }
        return _instance;
    }

    public void RestartGame()
    {
        Log.i(TAG, "调用Android重启");
        // Requires _activity to be non-null, which depends on the constructor's getActivity call
        // having found the Unity activity.
        Intent intent = _activity.getPackageManager()
                .getLaunchIntentForPackage(_activity.getPackageName());
        ComponentName componentName = intent.getComponent();
        // The restart intent clears the existing task and starts the launch component as the root
        // of a new one.
        Intent restartIntent = Intent.makeRestartActivityTask(componentName);
        _activity.startActivity(restartIntent);
        // Exiting after startActivity ends the current process, so the relaunched activity starts
        // in a fresh one.
        System.exit(0);
    }

    private RestartManager(String receiverGameObject)
    {
        gameObject = receiverGameObject;
        try
        {
            // The lookups run in order and the first failure skips the rest; for example, a
            // missing class leaves the field and method null, so getActivity returns null and
            // UnitySendMessage only logs.
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        }
        catch (ClassNotFoundException ex)
        {
            Log.i(TAG, "could not find UnityPlayer class: " + ex.getMessage());
        }
        catch (NoSuchFieldException ex)
        {
            Log.i(TAG, "could not find currentActivity field: " + ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            Log.i(TAG, "could not find UnityPlayer class: " + ex.getMessage());
        }
        catch (Exception ex)
        {
            Log.i(TAG, "unkown exception occurred locating getActivity(): " + ex.getMessage());
        }
        // Caches the current activity now so RestartGame can use _activity directly.
        getActivity();

    }

    public Activity getActivity()
    {
        // Once a non-null activity is read it is cached and never refreshed. Without the
        // currentActivity field it stays null.
        if (_activity == null && _unityPlayerActivityField != null)
        {
            try
            {
                // currentActivity is read as a static field, so the object argument is not used
                // for the lookup.
                _activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
            }
            catch (IllegalAccessException ex)
            {
                Log.i(TAG, "error getting currentActivity: " + ex.getMessage());
            }
            catch (IllegalArgumentException ex)
            {
                Log.i(TAG, "error getting currentActivity: " + ex.getMessage());
            }
        }
        return _activity;
    }


    public void UnitySendMessage(String methodName, String arg)
    {
        if (_unitySendMessageMethod != null)
        {
            try
            {
                // The receiver is null because UnitySendMessage is invoked as a static method.
                _unitySendMessageMethod.invoke(null, gameObject, methodName, arg);
            }
            catch (IllegalAccessException ex)
            {
                Log.i(TAG, "could not find UnitySendMessage method: " + ex.getMessage());
            }
            catch (IllegalArgumentException ex)
            {
                Log.i(TAG, "could not find UnitySendMessage method: " + ex.getMessage());
            }
            catch (InvocationTargetException ex)
            {
                Log.i(TAG, "could not find UnitySendMessage method: " + ex.getMessage());
            }
        }
        else
        {
            Log.i(TAG, "UnitySendMessage: " + gameObject + ", " + methodName + ", " + arg);
        }
    }
}

/*
 * Gives static, cached access to the current Unity activity and a reflective path for sending
 * messages back through UnitySendMessage. IsSimulator parses a "#SPLIT#"-delimited request, runs
 * CheckSimulator with three comma-separated lists, and sends the result, tagged with the request
 * uid, to the named object and method.
 */
package com.elrotec.odinlibrary;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Unity2Android {

    /**
     * Cached after the first non-null read; a null result is looked up again on the next call.
     */
    static private Activity m_UnityActivity = null;

    public static Activity getActivity()
    {
        if(m_UnityActivity == null)
        {
            try {
                Class unityPlayClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field currentActivity = unityPlayClass.getDeclaredField("currentActivity");
                m_UnityActivity = (Activity) currentActivity.get(unityPlayClass);
            }catch (ClassNotFoundException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            }

        }

        return m_UnityActivity;
    }

    public boolean CallUnity(String path, String function, String data) {
        try {
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");

            Method method = unityPlayerClass.getMethod("UnitySendMessage",  String.class, String.class, String.class);

            // A reflection failure returns false, but unchecked exceptions are not caught and
            // propagate.
            method.invoke(unityPlayerClass,  path, function, data);

            return true;

        } catch (ClassNotFoundException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    public String BuildResultContent(String uid, String result)
    {
        // Example: uid "42" and result "true" give "42#SPLIT#true".
        return uid + "#SPLIT#" + result ;
    }


    public boolean TestCall(String data)
    {
        return false;
    }

    /*******************************************************************************
     sData 以 #SPLIT# 分隔：对象名、方法名、uid，之后是三个以逗号分隔的列表
     *******************************************************************************/
    public void IsSimulator(String sData)
    {

        // Needs at least six parts; for example,
        // "Obj#SPLIT#OnResult#SPLIT#u1#SPLIT#a,b#SPLIT#c#SPLIT#d" gives object, method, uid and
        // three lists, and fewer parts throws ArrayIndexOutOfBoundsException.
        String[] sInfos = sData.split("#SPLIT#");

        String uid =  sInfos[2];
        // Concatenating with "" turns the check's result into its string form before the uid is
        // attached.
        String result = "" + CheckSimulator.isSimulator(getActivity(), sInfos[3].split(","), sInfos[4].split(","), sInfos[5].split(","));

        result = BuildResultContent(uid, result);

        // 调用unity
        CallUnity(sInfos[0], sInfos[1], result);

        System.out.println("1");
    }

}

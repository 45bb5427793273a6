/*
 * Measures the display cutout of the current Unity activity in pixels and returns 0 when none is
 * found. GetNotchHeight picks one strategy through GetNotchType: on Android P and later it reads
 * the platform DisplayCutout, and on older releases it matches the device manufacturer and asks a
 * vendor-specific class, system property or system feature. Every strategy gets its activity,
 * window or class loader from Unity2Android.getActivity, and each catches its own failures and
 * returns 0, so callers never see an exception.
 */
package com.elrotec.odinlibrary;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class SafeAreaUtility {
    private static String TAG = "SafeAreaUtility";
    private enum NotchType
    {
        /**
         * NONE means no strategy applies, and GetNotchHeight then returns 0.
         */
        NONE, ANDROIDP, HUAWEI, XIAOMI, OPPO, VIVO
    }

    // VIVO 判断是否有刘海屏
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海

    //获取刘海屏的高度
    public static int GetNotchHeight(String objectName)
    {
        // Example: on API 28 or later the type is ANDROIDP whatever the manufacturer; on API 27 a
        // manufacturer of "Xiaomi" becomes "XIAOMI" and selects XIAOMI.
        NotchType notchType = GetNotchType();
        // Stays 0 for NONE because no branch below matches it.
        int result = 0;
        if (notchType == NotchType.ANDROIDP)
        {
            result = GetNotchHeightAndroidP();
        }
        else if (notchType == NotchType.HUAWEI)
        {
            result = GetNotchHeightHuaWei();
        }
        else if (notchType == NotchType.XIAOMI)
        {
            result = GetNotchHeightXiaoMi();
        }
        else if (notchType == NotchType.OPPO)
        {
            result = GetNotchHeightOppo();
        }
        else if (notchType == NotchType.VIVO)
        {
            result = GetNotchHeightVivo();
        }

        return result;
    }

    //获取刘海屏类型
    private static NotchType GetNotchType()
    {
        // The API level check runs first, so the manufacturer branches are reached only on
        // releases before P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return NotchType.ANDROIDP;
        }
        else
        {
            // Uppercasing makes the match case-insensitive, and contains also accepts longer
            // manufacturer strings.
            String manufacturer = Build.MANUFACTURER.toUpperCase();
            if (manufacturer.contains("HUAWEI"))
            {
                return NotchType.HUAWEI;
            }
            else if (manufacturer.contains("XIAOMI"))
            {
                return NotchType.XIAOMI;
            }
            else if (manufacturer.contains("OPPO"))
            {
                return NotchType.OPPO;
            }
            else if (manufacturer.contains("VIVO"))
            {
                return NotchType.VIVO;
            }
        }
        // 无刘海
        return NotchType.NONE;
    }

    //安卓原生获取刘海屏的高度
    private static int GetNotchHeightAndroidP()
    {
        try
        {
            DisplayCutout displayCutout;

            int height = 0;
            Window window = Unity2Android.getActivity().getWindow();
            // getRootWindowInsets gives null before the decor view is attached, and the result
            // then stays 0.
            WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    // 取四边安全区内缩的最大值
                    height = Math.max(displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetBottom());
                    // Example: a portrait cutout with top 96 and other sides 0 gives 96, and the
                    // same cutout in landscape with left 96 also gives 96, so the result does not
                    // say which side holds it.
                    height = Math.max(height, displayCutout.getSafeInsetRight());
                    height = Math.max(height, displayCutout.getSafeInsetLeft());
                }
            }

            return height;

        }
        catch (Exception e)
        {
            // Any Exception, such as a null activity from Unity2Android, ends in 0.
            Log.e(TAG, "(Android.SafeAreaUtility)");
            return 0;
        }
        catch (Throwable ex) {}

        // Reached only when a Throwable that is not an Exception was caught above.
        return 0;
    }

    //华为获取刘海屏的高度
    private static int GetNotchHeightHuaWei()
    {
        try
        {
            int result = 0;
            ClassLoader classLoader = Unity2Android.getActivity().getClassLoader();
            // Loaded through the activity's class loader; if the class is absent,
            // ClassNotFoundException is caught and the result is 0.
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Invoked as a static method; the class object passed as receiver is not used.
            boolean ret = (boolean)hasNotchInScreen.invoke(HwNotchSizeUtil);
            if (ret)
            {
                Method getNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
                int[] notchSizes = (int[]) getNotchSize.invoke(HwNotchSizeUtil);
                // Only a two-element array is accepted and its second element is returned; any
                // other length leaves 0.
                if (notchSizes != null && notchSizes.length == 2)
                {
                    result = notchSizes[1];
                }
            }
            return result;

        }
        catch (Exception e)
        {
            Log.e(TAG, "(Android.SafeAreaUtility)");
            return 0;
        }
        catch (Throwable ex)
        {
        }
        return 0;
    }

    //小米获取刘海屏的高度
    private static int GetNotchHeightXiaoMi()
    {
        try
        {
            Activity activity = Unity2Android.getActivity();
            int result = 0;
            ClassLoader classLoader = activity.getClassLoader();
            // SystemProperties is reached by reflection, and its get method returns the property
            // value as a string.
            Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            String notchConfig = (String) get.invoke(SystemProperties, "ro.miui.notch");
            // Only the exact value "1" leads to the resource lookup; any other value returns 0.
            if (notchConfig.compareTo("1") == 0)
            {
                Resources resources = activity.getResources();
                // getIdentifier returns 0 when the resource does not exist, which the check below
                // treats as no height.
                int resourceId = resources.getIdentifier("notch_height", "dimen", "android");
                if (resourceId > 0)
                {
                    result = resources.getDimensionPixelSize(resourceId);
                }
            }
            return result;

        }
        catch (Exception e)
        {
            Log.e(TAG, "{Android}[SafeAreaUtility](GetNotchHeightXIAOMI)", e);
            return 0;
        }
        catch (Throwable ex)
        {
        }
        return 0;
    }

    //oppo获取刘海屏的高度
    private static int GetNotchHeightOppo()
    {
        try
        {
            Activity activity = Unity2Android.getActivity();
            int result = 0;
            android.content.pm.PackageManager pm = activity.getPackageManager();
            // No measurement is made here; having the feature yields the fixed value 80, and
            // lacking it yields 0.
            if (pm.hasSystemFeature("com.oppo.feature.screen.hetero"))
            {
                result = 80;
            }
            else
            {
                result = 0;
            }

            return result;

        }
        catch (Exception e)
        {
            Log.e(TAG, "{Android}[SafeAreaUtility](GetNotchHeightOPPO)", e);
            return 0;
        }
        catch (Throwable ex)
        {
        }
        return 0;
    }

    //vivo获取刘海屏的高度
    private static int GetNotchHeightVivo()
    {
        try
        {
            Activity activity = Unity2Android.getActivity();
            int result = 0;
            ClassLoader classLoader = activity.getClassLoader();
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method isFeatureSupport = FtFeature.getMethod("isFeatureSupport", int.class);
            // VIVO_NOTCH is passed as the feature flag; true yields the fixed value 80, and false
            // keeps 0.
            boolean ret = (boolean)isFeatureSupport.invoke(FtFeature, VIVO_NOTCH);
            if (ret)
            {
                result = 80;
            }

            return result;

        }
        catch (Exception e)
        {
            Log.e(TAG, "{Android}[SafeAreaUtility](GetNotchHeightVIVO)", e);
            return 0;
        }
        catch (Throwable ex)
        {
        }
        return 0;
    }
}

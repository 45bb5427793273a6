package com.elrotec.odinlibrary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * Emulator check: a listed file exists, a listed word appears in the build properties (ignoring
 * case), or a listed package is installed. Empty entries are skipped.
 */
public class CheckSimulator {

    public static boolean isSimulator(Activity activity, String[] files, String[] buildWords, String[] packages) {
        for (String file : files) {
            if (!file.isEmpty() && new File(file).exists()) return true;
        }

        String build = (Build.FINGERPRINT + "\n" + Build.MODEL + "\n" + Build.MANUFACTURER + "\n" + Build.BRAND
                + "\n" + Build.DEVICE + "\n" + Build.PRODUCT + "\n" + Build.HARDWARE).toLowerCase(Locale.ROOT);
        for (String word : buildWords) {
            if (!word.isEmpty() && build.contains(word.toLowerCase(Locale.ROOT))) return true;
        }

        PackageManager pm = activity.getPackageManager();
        for (String name : packages) {
            if (name.isEmpty()) continue;
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}

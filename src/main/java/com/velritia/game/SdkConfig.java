package com.velritia.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Settings read from the application's manifest meta-data. "loginApi" holds the login API
 * address; empty means local accounts.
 */
public final class SdkConfig {
    private static volatile SdkConfig sInstance;

    private final String mLoginApi;

    private SdkConfig(String loginApi) {
        mLoginApi = loginApi;
    }

    /** Reads the manifest again on every call; a failed read leaves get() returning null. */
    public static void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String loginApi = metaData == null ? null : metaData.getString("loginApi");
            sInstance = new SdkConfig(loginApi == null ? "" : loginApi.trim());
        } catch (PackageManager.NameNotFoundException e) {
            sInstance = null;
        }
    }

    public static SdkConfig get() {
        return sInstance;
    }

    public boolean hasServerLogin() {
        return !mLoginApi.isEmpty();
    }

    public String getLoginApi() {
        return mLoginApi;
    }
}

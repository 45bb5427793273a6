/*
 * Account provider that checks only that account and password are non-empty. register and login
 * behave the same: each derives userId as "local_" plus the account name, stores that name in
 * private prefs and returns the Account. For example, login("alice", "x") gives userId
 * "local_alice". The password is never compared or stored. getLastAccount rebuilds an Account from
 * the stored name the same way, or returns null when nothing has been saved.
 */
package com.velritia.game.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * 本地账号提供者。
 *
 * 当前为桩实现：register / login 在账号和密码非空时始终成功，userId 基于账号名生成，
 * 上次登录账号持久化到 SharedPreferences 以支持自动填充。
 */
public class LocalAccountProvider implements AccountProvider {

    private static final String TAG = "LocalAccountProvider";
    private static final String PREFS_NAME = "local_account_prefs";
    private static final String KEY_LAST_USER = "last_username";

    private final SharedPreferences mPrefs;

    public LocalAccountProvider(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Account register(String account, String password) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return null;
        }
        // 桩：直接生成 userId
        String userId = "local_" + account;
        Account result = new Account(userId, account);
        saveLastUsername(account);
        Log.i(TAG, "[register] ok: " + account + " -> " + userId);
        return result;
    }

    @Override
    public Account login(String account, String password) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return null;
        }
        // 桩：直接放行
        String userId = "local_" + account;
        Account result = new Account(userId, account);
        saveLastUsername(account);
        Log.i(TAG, "[login] ok: " + account + " -> " + userId);
        return result;
    }

    @Override
    public Account getLastAccount() {
        String lastUser = mPrefs.getString(KEY_LAST_USER, "");
        // An empty stored value, like a missing one, counts as no previous login.
        if (TextUtils.isEmpty(lastUser)) return null;
        return new Account("local_" + lastUser, lastUser);
    }

    private void saveLastUsername(String username) {
        // apply saves asynchronously, so a getLastAccount call right afterwards still sees the new
        // name through the prefs object.
        mPrefs.edit().putString(KEY_LAST_USER, username).apply();
    }
}

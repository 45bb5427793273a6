package com.velritia.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Credentials kept for "remember me", tagged with the login backend they were saved under, so
 * they are never offered to another backend.
 */
public final class RememberedLoginStore {
    private static final String PREFS_NAME = "remembered_login";
    private static final String KEY_BACKEND = "backend";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private final SharedPreferences mPrefs;
    private final String mBackend;

    public RememberedLoginStore(Context context, String backend) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mBackend = backend;
    }

    /** Returns {username, password}, or null when nothing is saved for this backend. */
    public String[] load() {
        String username = mPrefs.getString(KEY_USERNAME, null);
        String password = mPrefs.getString(KEY_PASSWORD, null);
        if (!mBackend.equals(mPrefs.getString(KEY_BACKEND, null)) || username == null || password == null) {
            return null;
        }
        return new String[] {username, password};
    }

    /** Returns false when the write fails. */
    public boolean save(String username, String password) {
        return mPrefs.edit()
                .putString(KEY_BACKEND, mBackend)
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .commit();
    }

    public void clear() {
        mPrefs.edit().clear().apply();
    }
}

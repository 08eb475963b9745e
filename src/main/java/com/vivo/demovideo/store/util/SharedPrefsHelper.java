/*
 * Process-wide singleton around one private SharedPreferences file, created lazily from the
 * application context. putValue writes asynchronously through apply, while commitValue writes
 * synchronously and returns whether the write succeeded. Both choose the typed setter from the
 * value's runtime type. The getters read with defaults supplied by the caller.
 */
package com.vivo.demovideo.store.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.demovideo.store.DemoVideoApplication;

/**
 * shared prefrences tool
 */
public class SharedPrefsHelper {
    private static final String PREFS_FILE_NAME = "DemoVideoSharedPreferences";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed helper
     * to other threads.
     */
    private static volatile SharedPrefsHelper instance;
    private final SharedPreferences preferences;

    private SharedPrefsHelper(Context ctx) {
        preferences = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPrefsHelper getInstance() {
        if (instance == null) {
            synchronized (SharedPrefsHelper.class) {
                if (instance == null) {
                    instance = new SharedPrefsHelper(DemoVideoApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Only String, Long, Integer and Boolean values are stored; any other type, including null, is
     * silently ignored, and each call opens its own editor.
     */
    public void putValue(String key, Object value) {
        if (value instanceof String) {
            preferences.edit().putString(key, (String) value).apply();
        } else if (value instanceof Long) {
            preferences.edit().putLong(key, (Long) value).apply();
        } else if (value instanceof Integer) {
            preferences.edit().putInt(key, (Integer) value).apply();
        } else if (value instanceof Boolean) {
            preferences.edit().putBoolean(key, (Boolean) value).apply();
        }
    }

    /**
     * Blocks until the write finishes; false means either an unsupported or null value or a failed
     * write.
     */
    public boolean commitValue(String key, Object value) {
        if (value instanceof String) {
            return preferences.edit().putString(key, (String) value).commit();
        } else if (value instanceof Long) {
            return preferences.edit().putLong(key, (Long) value).commit();
        } else if (value instanceof Integer) {
            return preferences.edit().putInt(key, (Integer) value).commit();
        } else if (value instanceof Boolean) {
            return preferences.edit().putBoolean(key, (Boolean) value).commit();
        }
        return false;
    }

    public String getString(final String key, final String def) {
        return preferences.getString(key, def);
    }

    public long getLong(final String key, final long def) {
        // Reading a key with a type other than the one stored, such as getInt on a key saved as
        // Long, throws ClassCastException from SharedPreferences.
        return preferences.getLong(key, def);
    }

    public int getInt(final String key, final int def) {
        return preferences.getInt(key, def);
    }

    public boolean getBoolean(final String key, final boolean def) {
        return preferences.getBoolean(key, def);
    }
}

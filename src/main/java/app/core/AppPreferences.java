/*
 * One shared instance, prefs, reads and writes the default SharedPreferences of AppState.context.
 * It looks that store up again on every call, so it works only after AppState.onCreate has set the
 * context. A key that was never stored reads as "" for strings and 0 for numbers. Puts go through
 * apply(), which writes to disk in the background.
 */
package app.core;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences. A value put is readable at once;
 * commit() writes it to disk before it returns.
 */
public class AppPreferences {
    public static final AppPreferences prefs = new AppPreferences();

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppState.context);
    }

    public String getString(String key) {
        // A missing key gives "", so callers such as ActivateInfoActivity.show treat "not stored"
        // and "stored empty" the same.
        return preferences().getString(key, "");
    }

    public int getInt(String key) {
        // A missing key gives 0, so every flag that means "on" at 1 reads as off until it is
        // stored.
        return preferences().getInt(key, 0);
    }

    public long getLong(String key) {
        return preferences().getLong(key, 0);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public void commit() {
        preferences().edit().commit();
    }
}

/*
 * Process-wide singleton over the default SharedPreferences. init stores the application Context,
 * and each getter and setter fetches the preferences again from it, so init must run before any
 * other call. Reads return fixed defaults for absent keys, and each write commits a single key.
 */
package com.telmeno.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {
    /**
     * Assigned only by init; null until then.
     */
    private Context appContext;
    private static final PrefsStore instance = new PrefsStore();

    public static final PrefsStore getInstance() {
        return instance;
    }

    /**
     * An absent key gives false here, -1 from getLong and null from getString, so a stored value
     * equal to the default can't be told apart from a missing one.
     */
    public boolean getBoolean(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sharedPreferences.getBoolean(key, false);
    }

    public String getCloudUrl() {
        return getStringOr("cloud_url", "");
    }

    public long getLong(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sharedPreferences.getLong(key, -1);
    }

    public String getString(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sharedPreferences.getString(key, null);
    }

    public String getStringOr(String key, String other) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sharedPreferences.getString(key, other);
    }

    /**
     * Reads the key exactly as written, bracketed prefix included; null if nothing was ever
     * stored.
     */
    public String getUserLogin() {
        return getInstance().getString("[logger]user_login");
    }

    public void putLong(String pref, long val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref, val);
        // commit writes synchronously on the calling thread before returning, so a read right
        // after sees the new value.
        editor.commit();
    }

    public void putString(String pref, String val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, val);
        editor.commit();
    }

    public void putBoolean(String pref, boolean val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref, val);
        editor.commit();
    }

    public void setCloudUrl(String newCloudUrl) {
        putString("cloud_url", newCloudUrl);
    }

    /**
     * Keeping the application Context means the singleton never holds on to an Activity.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }
}

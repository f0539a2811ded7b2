package com.telmeno.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences, the store PrefsStore also uses. The form
 * with a sub-key reads the value stored for that sub-key (an app key) as "[subKey]key", the same
 * prefix form as the "[logger]..." keys.
 */
public class PrefHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static boolean get(Context context, String key, String subKey, boolean defValue) {
        return prefs(context).getBoolean("[" + subKey + "]" + key, defValue);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}

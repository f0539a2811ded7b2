/*
 * Checks runtime permissions against the application context, picking the check call by API level,
 * and flags the one case where the foreground service permission counts as missing.
 */
package com.telmeno.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionHelper {
    /**
     * Returns true only when the permission is granted. From API 23 (M) it checks the app's own
     * grant; before that it uses checkCallingOrSelfPermission, which also accepts a grant held by
     * an IPC caller.
     */
    public static boolean hasPermission(Context context, String permission){
        boolean result = true;
        Context appContext = context.getApplicationContext();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (appContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }else{
            if (appContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }
    public static boolean isForegroundPermissionMissing(Context context){
        // True only on API 28 (P) exactly, and on any other level this returns false without
        // checking.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P &&
                !PermissionHelper.hasPermission(context, Manifest.permission.FOREGROUND_SERVICE);
    }
}

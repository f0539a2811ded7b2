/*
 * Starts a service in the way each API level allows, using the foreground start from API 26 (O)
 * on.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceHelper {
    public static void startServiceCompat(Context context, Intent intent){
        ServiceHelper.startServiceOrForeground(context, intent, false);
    }
    public static void startServiceOrForeground(Context context, Intent intent, boolean asForeground){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            // The condition reduces to one case: nothing is started only when a foreground start
            // is asked for and the permission check reports the permission missing.
            if(asForeground && !PermissionHelper.isForegroundPermissionMissing(context) || !asForeground) {
                context.startForegroundService(intent);
            }
        }
    }
}

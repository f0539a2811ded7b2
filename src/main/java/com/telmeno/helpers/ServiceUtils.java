package com.telmeno.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * Checks on the app's services.
 */
public class ServiceUtils {

    /**
     * True when the host service runs and holds its NaoContext.
     */
    public static boolean ensureNaoContext() {
        NaoServiceManager service = NaoServiceManager.getService();
        return service != null && service.getNaoContext() != null;
    }

    /**
     * True when the manifest declares the service class, enabled or not.
     */
    public static boolean isServiceDeclared(Context context, String className) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, className), PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the service class is declared and enabled, so that it can be started.
     */
    public static boolean isServiceAvailable(Context context, String className) {
        Intent intent = new Intent().setComponent(new ComponentName(context, className));
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }
}

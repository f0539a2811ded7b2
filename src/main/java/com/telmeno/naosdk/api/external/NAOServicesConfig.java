package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.controllers.WakeUpController;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.storage.FileUtils;

import java.io.File;
import java.io.IOException;

import stub.engine.PositioningEngine;

/**
 * Process-wide configuration of the SDK layer: the distribution root, the identifier sent with
 * uploads, the on-site wake-up, plus the version and the SDK log.
 */
public class NAOServicesConfig {

    private static String rootURL = null;
    private static String identifier = null;

    public static NaoContext getNaoContextOrThrow() throws NAOException {
        NaoServiceManager service = NaoServiceManager.getService();
        if (service == null || service.getNaoContext() == null) {
            throw new NAOException("No NaoContext: the NAO service is not running");
        }
        return service.getNaoContext();
    }

    /**
     * The identifier of this device's user in the uploads. A persistent one is kept in the
     * preferences for later runs.
     */
    public static void setIdentifier(Context context, String identifier, boolean persistent) throws NAOException {
        if (identifier == null || identifier.isEmpty()) {
            throw new NAOException("Empty identifier");
        }
        NAOServicesConfig.identifier = identifier;
        if (persistent) {
            PrefHelper.put(context, "[logger]identifier", identifier);
        }
    }

    public static String getIdentifier(Context context) {
        return identifier != null ? identifier : PrefHelper.get(context, "[logger]identifier", "");
    }

    /**
     * The distribution root that app.json and the PDBs are synchronized from, ending with '/'.
     */
    public static void setRootURL(String url) {
        rootURL = url.endsWith("/") ? url : url + "/";
    }

    /**
     * The root set in this run, else the one of an earlier run, else null. The root in use is kept
     * in the preferences, for the service started again in the background.
     */
    public static String getRootURL(Context context) {
        if (rootURL != null) {
            PrefHelper.put(context, "[logger]root_url", rootURL);
        }
        return PrefHelper.get(context, "[logger]root_url", null);
    }

    public static String getSoftwareVersion() {
        return PositioningEngine.VERSION;
    }

    /**
     * The SDK log: the debug.log that helpers.Log writes in the ".nao" folder, "" when there is
     * none.
     */
    public static String getNAOLog(Context context) {
        try {
            return FileUtils.readFile(new File(context.getExternalFilesDir(".nao"), "debug.log").getPath());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Wakes the application near the key's sites: the notifier class is recorded under
     * "[logger]wake_up_notifier" and the key under "[logger]logs_app_key", then the sites' GPS
     * geofences and beacon scan are registered.
     */
    public static void enableOnSiteWakeUp(Context context, String apiKey, Class notifierClass, NAOWakeUpRegistrationListener listener) {
        PrefHelper.put(context, "[logger]wake_up_notifier", notifierClass.getName());
        PrefHelper.put(context, "[logger]logs_app_key", apiKey);
        new WakeUpController(context).registerForSiteWakeUp(apiKey, listener);
    }
}

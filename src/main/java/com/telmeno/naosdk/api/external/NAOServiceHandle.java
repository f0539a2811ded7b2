package com.telmeno.naosdk.api.external;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.replay.EmulationReplay;
import com.telmeno.sensor.OsLocationSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.engine.PositioningEngine;

/**
 * What the five handles share. A handle turns one service of the SDK layer on or off for an API
 * key: start brings up the host service (serviceClass) and runs the key's positioning engine for
 * the handle's engine listener; stop releases it. Listeners are called on the main thread.
 */
public abstract class NAOServiceHandle {

    /** Records kept before an upload. */
    private static final int RECORDS_PER_UPLOAD = 100;

    protected final Context context;
    protected final Class serviceClass;
    protected final String apiKey;
    protected final NAOSensorsListener sensorsListener;
    protected PositioningEngine.Listener engineListener;
    private EmulationReplay<?> replay = null;
    protected NaoContext naoContext = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> records = new ArrayList<>();
    private boolean started = false;

    protected NAOServiceHandle(Context context, Class serviceClass, String apiKey, NAOSensorsListener sensorsListener) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.apiKey = appKey(apiKey);
        this.sensorsListener = sensorsListener;
    }

    /**
     * The key the SDK stores an application under: the logger's keys come with a "NAOLogger_"
     * prefix, which is not part of it.
     */
    public static String appKey(String key) {
        return key.startsWith("NAOLogger_") ? key.substring("NAOLogger_".length()) : key;
    }

    /**
     * Records the key under "[logger]logs_app_key" and starts the service, once the host service
     * is up. Returns true: the start itself may complete later.
     */
    public boolean start() {
        started = true;
        PrefHelper.put(context, "[logger]logs_app_key", apiKey);
        NaoServiceManager.withNaoContext(context, serviceClass, ctx -> {
            if (started) {
                naoContext = ctx;
                if (context instanceof Activity) {
                    ctx.setActivity((Activity) context);
                }
                onStart(ctx);
            }
        });
        return true;
    }

    public void stop() {
        started = false;
        if (naoContext != null) {
            onStop(naoContext);
        }
    }

    /**
     * Runs the key's engine for this handle, then tells the sensors listener what the BLE scan
     * lacks: a location provider, or Bluetooth.
     */
    protected void onStart(NaoContext ctx) {
        if (replay == null) {
            replay = createReplay(new ContextWrapper(context));
        }
        if (replay != null && new File(context.getExternalFilesDir(".nao"), replay.getFileName()).exists()) {
            replay.start();
            return;
        }
        ctx.startEngine(apiKey, engineListener);
        if (!OsLocationSensor.hasEnabledProvider(new ContextWrapper(context))) {
            post(sensorsListener::requiresLocationOn);
        } else if (!ctx.isBleActive()) {
            post(sensorsListener::requiresBLEOn);
        }
    }

    protected void onStop(NaoContext ctx) {
        if (replay != null) {
            replay.stop();
        }
        ctx.stopEngine(apiKey, engineListener);
    }

    /** The replay of a file of the ".nao" folder that takes the engine's place while the file is there; none by default. */
    protected EmulationReplay<?> createReplay(ContextWrapper appContext) {
        return null;
    }

    protected void post(Runnable r) {
        mainHandler.post(r);
    }

    protected abstract void reportError(String message);

    /**
     * Keeps one record line for the upload of this kind; every RECORDS_PER_UPLOAD lines are
     * uploaded.
     */
    protected void record(String kind, String line) {
        boolean full;
        synchronized (records) {
            records.add(line);
            full = records.size() >= RECORDS_PER_UPLOAD;
        }
        if (full) {
            flush(kind);
        }
    }

    /** Uploads the records kept, if any. */
    protected void flush(String kind) {
        List<String> lines;
        synchronized (records) {
            if (records.isEmpty() || naoContext == null) {
                return;
            }
            lines = new ArrayList<>(records);
            records.clear();
        }
        naoContext.upload(apiKey, kind, lines, this::reportError);
    }
}

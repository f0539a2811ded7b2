package com.telmeno.naosdk.managers;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.telmeno.StringResources;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ServiceHelper;
import com.telmeno.helpers.notification.NotificationHelper;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.controllers.WakeUpController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The service that hosts the SDK layer: the application declares a subclass and hands its class to
 * the handles. The running instance owns the NaoContext. One instance runs per process; getService
 * returns null while none runs.
 */
public abstract class NaoServiceManager extends Service {

    private static final String TAG = NaoServiceManager.class.getSimpleName();
    private static NaoServiceManager service = null;
    private static PowerManager.WakeLock wakeLock = null;
    /** Work waiting for the NaoContext of a service that is starting. */
    private static final List<Consumer<NaoContext>> pending = new ArrayList<>();

    private NaoContext naoContext = null;

    public static NaoServiceManager getService() {
        return service;
    }

    public NaoContext getNaoContext() {
        return naoContext;
    }

    /**
     * Starts the host service and records its class under "[logger]service_name", which the
     * geofencing services use to start it again. From Android O on it is started in the foreground,
     * since it may be started from the background.
     */
    public static void startService(Context context, Class serviceClass) {
        PrefHelper.put(context, "[logger]service_name", serviceClass.getName());
        ServiceHelper.startServiceCompat(context, new Intent(context, serviceClass));
    }

    /**
     * Runs the task with the NaoContext of the running service, on the calling thread. When no
     * service runs, the task waits for the one this starts and runs in its onCreate.
     */
    public static void withNaoContext(Context context, Class serviceClass, Consumer<NaoContext> task) {
        NaoContext ctx;
        synchronized (pending) {
            ctx = service != null ? service.naoContext : null;
            if (ctx == null) {
                pending.add(task);
            }
        }
        if (ctx != null) {
            task.accept(ctx);
        } else {
            startService(context, serviceClass);
        }
    }

    /**
     * The application's wake-up notifier notification, or a default one.
     */
    public static Notification foregroundNotification(Context context) {
        NAOWakeUpNotifier notifier = WakeUpController.loadWakeUpNotifier(context);
        Notification notification = notifier != null ? notifier.wakeUpNotification() : null;
        if (notification == null) {
            notification = NotificationHelper.buildSimpleNotification(context, context.getString(StringResources.notificationLabel),
                    context.getString(StringResources.notificationLabel), android.R.drawable.ic_dialog_info,
                    NotificationHelper.createNotificationChannel(context), false, false, false, null, null);
        }
        return notification;
    }

    /**
     * A partial wake lock, shared by the process, held while the sensors must run with the screen
     * off. Acquiring it twice holds it once.
     */
    public static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NaoServiceManager:sensors");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            Log.restricted(TAG, "acquireWakeLock");
            wakeLock.acquire();
        }
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.restricted(TAG, "releaseWakeLock");
            wakeLock.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1001, foregroundNotification(getApplicationContext()));
        }
        PrefHelper.put(this, "[logger]service_name", getClass().getName());
        naoContext = new NaoContext(this);
        List<Consumer<NaoContext>> tasks;
        synchronized (pending) {
            service = this;
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        for (Consumer<NaoContext> task : tasks) {
            task.accept(naoContext);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (pending) {
            service = null;
        }
        naoContext.release();
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * The handles reach the service through getService, so binding gives nothing.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.telmeno.naosdk.controllers;

import android.app.Service;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.models.ScanListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.lang.ref.WeakReference;

/**
 * Foreground service that runs while the device is near a site. It is started on entering a
 * site's GPS geofence, with the geofence's location timeout in "extra_timeout" (ms), or its beacon
 * region, and with the action "action_check_exit" once one of them is left. It tells the wake-up
 * notifier and the other scan listeners when the device enters the sites' beacon coverage
 * (onEnterCoverage) and when it leaves it (onExitCoverage), and stops on leaving, or when the
 * timeout passes with no site beacon seen.
 */
public class AndroidCoverageService extends Service implements ScanListener {

    private static final String TAG = AndroidCoverageService.class.getSimpleName();
    private static boolean running = false;
    private static boolean insideSiteArea = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WakeUpController wakeUpController;

    public static boolean isRunning() {
        return running;
    }

    /** True between the entry in the sites' beacon coverage and the exit from it. */
    public static boolean isInsideSiteArea() {
        return insideSiteArea;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Listens to the background beacon scan: its beacon-region entry is the coverage entry.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1002, NaoServiceManager.foregroundNotification(getApplicationContext()));
        }
        running = true;
        wakeUpController = new WakeUpController(this);
        wakeUpController.startWakeUpBackgroundScan(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacksAndMessages(null);
        boolean checkExit = intent != null && "action_check_exit".equals(intent.getAction());
        int timeout = intent != null ? intent.getIntExtra("extra_timeout", 0) : 0;
        Log.restricted(TAG, "onStartCommand >> checkExit: " + checkExit + ", timeout: " + timeout);
        if (checkExit) {
            if (!WakeUpController.isInsideBeaconRegion(this)) {
                exitCoverage();
            }
        } else if (WakeUpController.isInsideBeaconRegion(this)) {
            enterCoverage();
        } else if (timeout > 0) {
            handler.postDelayed(() -> {
                if (!insideSiteArea) {
                    exitCoverage();
                }
            }, timeout);
        }
        return START_NOT_STICKY;
    }

    private void enterCoverage() {
        if (insideSiteArea) {
            return;
        }
        insideSiteArea = true;
        NAOWakeUpNotifier notifier = WakeUpController.loadWakeUpNotifier(this);
        if (notifier != null) {
            notifier.onEnterBeaconArea();
        }
        for (WeakReference<ScanListener> l : WakeUpController.getListeners()) {
            if (l.get() != null && l.get() != this) {
                l.get().onEnterCoverage();
            }
        }
    }

    private void exitCoverage() {
        insideSiteArea = false;
        NAOWakeUpNotifier notifier = WakeUpController.loadWakeUpNotifier(this);
        if (notifier != null) {
            notifier.onExitCoverage();
        }
        for (WeakReference<ScanListener> l : WakeUpController.getListeners()) {
            if (l.get() != null && l.get() != this) {
                l.get().onExitCoverage();
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        wakeUpController.stopWakeUpBackgroundScan(this, false);
        running = false;
        insideSiteArea = false;
        super.onDestroy();
    }

    /** The background scan entered the sites' beacon region. */
    @Override
    public void onEnterMonitoringRegion() {
        enterCoverage();
    }

    @Override
    public void onNewMeasurement(ScanResult result) {
    }

    /** The region exit comes back as a start with "action_check_exit". */
    @Override
    public void onExitMonitoringRegion() {
    }

    @Override
    public void onExitCoverage() {
    }

    @Override
    public void onEnterCoverage() {
    }
}

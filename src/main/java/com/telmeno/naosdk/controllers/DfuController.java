/*
 * Runs Nordic DFU firmware updates on BLE devices and reports their progress to a
 * BeaconConfClient. Callers set the context (which also builds a main-looper Handler) and the
 * beacon client, register the progress listener, then call startDfu for each device address. Each
 * started DfuServiceController is kept by address so abortDfu can reach it. Library callbacks
 * arrive in progressListener, which forwards progress, completion and aborts to the beacon client
 * and, for most errors, schedules a retry of the same update two seconds later.
 */
package com.telmeno.naosdk.controllers;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.fota.service.BeaconConfClient;
import com.telmeno.naosdk.gatt.DfuService;

import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuController {


    /**
     * Shared instance, created on the first getInstance call.
     */
    private static DfuController instance;
    private static String TAG = "DfuServiceController";
    private Handler handler;
    /**
     * Path from the most recent startDfu call; error retries reuse it for whichever device failed.
     */
    private String firmwarePath;

    public static final DfuController getInstance() {
        if (instance == null) {
            instance = new DfuController();
        }
        return instance;
    }

    /**
     * Device address to the controller of its latest update; a new startDfu for the same address
     * replaces the entry.
     */
    private HashMap<String, DfuServiceController> dfuControllers = new HashMap<String, DfuServiceController>();
    private Context context;
    private BeaconConfClient beaconClient;

    public DfuController() {


    }

    /**
     * Must run before registerProgressListener, startDfu or any error retry, since they use the
     * context or the handler built here.
     */
    public void setContext(Context c) {
        Log.alwaysWarn(DfuController.class.getSimpleName(), "setContext : " + c.toString());


        context = c;
        // Bound to the main looper, so delayed retries run on the main thread.
        handler = new Handler(context.getMainLooper());

    }

    public void setBeaconClient(BeaconConfClient beaconClient) {

        this.beaconClient = beaconClient;
    }


    /**
     * Needs setContext first; until this runs, library events don't reach progressListener.
     */
    public void registerProgressListener() {
        Log.alwaysWarn(DfuController.class.getSimpleName(), "registerProgressListener : ");

        DfuServiceListenerHelper.registerProgressListener(this.context, this.progressListener);
    }

    /**
     * Does nothing when no update was started for this address.
     */
    public void abortDfu(String deviceAddress) {
        if (dfuControllers.get(deviceAddress) != null) {
            dfuControllers.get(deviceAddress).abort();
        }

    }

    /**
     * Synchronized because error retries call back into this method from the handler.
     */
    public synchronized void startDfu(final String deviceAddress, String deviceName, String firmwarePath) {


        this.firmwarePath = firmwarePath;


        // Packet receipt notifications are on only below API 23; when on, the device acknowledges
        // every 12 packets.
        final boolean unsafe = Build.VERSION.SDK_INT < 23;

        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(unsafe)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setForeground(false);
        starter.setDisableNotification(true);

        // With a null URI the initiator reads the zip from the file path.
        starter.setZip(null, firmwarePath);
        final DfuServiceController controller = starter.start(context, DfuService.class);
        dfuControllers.put(deviceAddress, controller);

    }


    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.alwaysWarn(TAG, "onDeviceConnecting : " + deviceAddress);

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.alwaysWarn(TAG, "onDeviceDisconnecting : " + deviceAddress);

        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.alwaysWarn(TAG, "onDfuProcessStarting : " + deviceAddress);

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.alwaysWarn(TAG, "onEnablingDfuMode : " + deviceAddress);

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {


            Log.alwaysWarn(TAG, "onProgressChanged : " + deviceAddress + "(" + percent + "%)");


            // Every progress event goes to beaconClient, so setBeaconClient must have run before
            // an update starts.
            beaconClient.onDfuProgress(deviceAddress, percent);

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.alwaysWarn(TAG, "onFirmwareValidating : " + deviceAddress);

        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.alwaysWarn(TAG, "onDfuCompleted : " + deviceAddress);

            beaconClient.onDfuComplete(deviceAddress);


        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.alwaysWarn(TAG, "onDfuAborted : " + deviceAddress);


            // An abort reaches the client as an error, not as completion.
            beaconClient.onDfuError(deviceAddress);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.alwaysWarn(TAG, "onError : " + deviceAddress + " --> " + message);

            // Any message other than missing DFU characteristics restarts the update after 2000
            // ms. The retry goes through startDfu again, so it stores a fresh controller and can
            // itself fail and retry.
            if (!message.equalsIgnoreCase("DFU CHARACTERISTICS NOT FOUND")) {
                Runnable r = new Runnable() {
                    public void run() {
                        // Retries pass an empty device name.
                        startDfu(deviceAddress, "", firmwarePath);
                    }
                };


                handler.postDelayed(r, 2000);
            } else {
                beaconClient.onDfuError(deviceAddress);
            }

        }
    };


}

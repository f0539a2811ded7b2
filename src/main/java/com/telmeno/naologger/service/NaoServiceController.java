/*
 * An Android Service that wraps the positioning SDK. Static helpers start, bind and release it,
 * and instance methods lazily create and then start or stop the SDK's location, geofencing,
 * analytics, beacon reporting, tracking and logger handles, each keyed by "NAOLogger_" plus a
 * caller key. It implements the SDK listener interfaces and forwards most callbacks to a single
 * ServiceEventListener, keeping the latest fix as a PositionFix and, in foreground mode, showing
 * it in a notification. The static instance is set only once the binding connects, so callers run
 * startAndBind, then waitForService, then init (which sets the context every handle is built with)
 * before using any handle. releaseService undoes the binding and stops the service when the last
 * client releases.
 */
package com.telmeno.naologger.service;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.d.presenter.LocationProvider;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.TimeUtils;
import com.telmeno.helpers.notification.NotificationHelper;
import com.telmeno.naosdk.api.CGeofencePolygon;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.NAOInternalListener;
import com.telmeno.naosdk.api.NAOLoggerManager;
import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.api.external.NAOAnalyticsHandle;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOBeaconReportingHandle;
import com.telmeno.naosdk.api.external.NAOBeaconReportingListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceListener;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.NAOTrackingHandle;
import com.telmeno.naosdk.api.external.NAOTrackingListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.AndroidLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NaoServiceController extends Service
        implements LocationProvider,
        NAOLocationListener, NAOInternalListener,
        NAOGeofencingListener, NAOGeofenceListener,
        NAOSensorsListener, NAOBeaconReportingListener,
        NAOSyncListener, NAOAnalyticsListener, NAOTrackingListener {

    /**
     * Set from the binder in onServiceConnected and cleared by releaseService; it stays null until
     * the binding connects, which is what waitForService polls for.
     */
    private static NaoServiceController instance = null;
    /**
     * Application context captured by startAndBind; startNaoService and releaseService both use
     * it, so startAndBind has to run before either of them.
     */
    private static Context appContext;

    private static String logTag = "NaoServiceController";
    /**
     * Static so that the static startNaoService can set it before any service object exists;
     * onStartCommand, onLocationChanged and onLocationStatusChanged read it to decide whether to
     * post notifications.
     */
    private static boolean foreground;

    /**
     * Counts startAndBind calls not yet matched by releaseService. The binding and the service are
     * torn down only when it drops from 1 to 0, and extra releases at 0 do nothing.
     */
    private static int boundClientCount = 0;
    private ServiceEventListener listener = null;
    /**
     * The application context passed to init, not the service's own; every handle and the logger
     * manager are constructed with it, so anything built before init is given null.
     */
    private Context context = null;



    /**
     * The same binder object goes to every client; its getService returns this very service
     * object, so clients in the same process call its methods directly.
     */
    protected final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        public NaoServiceController getService() {
            return NaoServiceController.this;
        }
    };




    /**
     * Records the mode, then starts the service. On API 26 and above, foreground mode uses
     * startForegroundService, and onStartCommand then calls startForeground with id 123 because
     * foreground is already true. Below API 26, or when not in foreground mode, a plain start is
     * used.
     */
    public static void startNaoService(boolean foreground)
    {
        NaoServiceController.foreground = foreground;

        Intent intent = new Intent(appContext, NaoServiceController.class);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && foreground)
        {
            appContext.startForegroundService(intent);
        }
        else
        {
            appContext.startService(intent);
        }
    }

    /**
     * Decrements the client count. When the count reaches 0, it turns all sensors off, unbinds if
     * bound, clears instance and stops the service. Example: after two startAndBind calls, the
     * first release only drops the count to 1 and everything keeps running.
     */
    public static void releaseService()
    {
        Log.restricted(logTag, "stopService >> mNbBoundClient: " + boundClientCount + ", mBound: " + bound);
        if (boundClientCount > 0)
        {
            --boundClientCount;

            if (boundClientCount == 0 && appContext != null)
            {
                boundClientCount = 0;

                // Sensors are switched off through the still-live instance before instance is
                // cleared below.
                if (instance != null)
                    instance.updateSensors(false, false, false, false);

                if (bound)
                {
                    try
                    {
                        // Unbinding a connection the system no longer has registered throws
                        // IllegalArgumentException; that case is logged and bound is still
                        // cleared.
                        appContext.unbindService(serviceConnection);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        Log.alwaysWarn(logTag, "can't unbind nao service : " + iae.toString());
                    }

                    bound = false;
                }

                // Cleared here because onServiceDisconnected leaves instance untouched.
                instance = null;

                Intent intent = new Intent(appContext, NaoServiceController.class);
                // Needed as well as the unbind, because startNaoService started the service
                // explicitly, and a started service stays alive after its last client unbinds.
                appContext.stopService(intent);

            }
        }
    }

    /**
     *  Waits for service instance to be ready... (blocking)
     *  Returns false on timeout
     */
    public static boolean waitForService()
    {
        Log.alwaysWarn(logTag, "waitForNaoServiceController");
        long startTime = System.currentTimeMillis();
        // Polls every 200 ms, and the timeout is checked after each sleep, so it gives up after
        // about 26 sleeps (roughly 5.2 s). It blocks, so it must not run on the main thread:
        // onServiceConnected is delivered there and could never set instance while this loop holds
        // that thread.
        while (getInstance() == null)
        {
            Log.alwaysWarn(logTag, "Waiting for NAOServiceController service ...");
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed; the loop keeps waiting until instance appears or
                // the timeout passes.
                e.printStackTrace();
            }
            if (System.currentTimeMillis() - startTime > 5000)
            {
                Log.alwaysError(logTag, "timeout waiting for NAOServiceController Service");
                return false;
            }
        }
        return true;
    }


    /**
     * Starts the service in non-foreground mode and binds with BIND_AUTO_CREATE; instance is set
     * later, asynchronously, in onServiceConnected. The client count rises even when bindService
     * returns false, so each call needs exactly one matching releaseService.
     */
    public static void startAndBind(Context context)
    {
        Log.alwaysWarn(logTag, "startService");
        // Keeping the application context means the static field never holds the caller's Activity
        // or other short-lived context.
        appContext = context.getApplicationContext();

        startNaoService(false);

        Intent intent = new Intent(appContext, NaoServiceController.class);
        if (appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
            bound = true;
        ++boundClientCount;
    }

    public static NaoServiceController getInstance()
    {
        return instance;
    }

    /**
     * A single static connection used for both binding and unbinding; unbindService must receive
     * this same object.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                            IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know, we can cast it to concrete class and directly access it.

            Log.alwaysWarn(logTag, "onServiceConnected --> " + className.getPackageName() + " : " + className.getShortClassName());
            instance = ((NaoServiceController.LocalBinder)service).getService();

            bound = true;
        }

        // Leaves instance and bound as they are; only releaseService clears them.
        public void onServiceDisconnected(ComponentName className)
        {
            Log.alwaysWarn(logTag, "onServiceDisconnected --> " + className.getPackageName() + " : " + className.getShortClassName());
        }
    };


    /**
     * Any mode other than "-eu" (compared ignoring case) selects the US root URL, including an
     * empty or unknown string; a null mode throws NullPointerException. It reads context, so init
     * must have run first.
     */
    public void configureRootUrl(String mode)
    {
        String url;
        if(mode.equalsIgnoreCase("-eu")) {
            url = ApiUrls.getDistEuRootUrl(context);
        }
        else {
            url = ApiUrls.getDistUsRootUrl(context);
        }
        NAOServicesConfig.setRootURL(url);
    }

    /**
     * Pushes the current site's provider location into the location handle. It does nothing when
     * no site is current, when the site has no provider, or when startLocation has not yet created
     * the handle. Called from onEnterSite.
     */
    public void updateExternalLocation()
    {
        PositioningConfig config = SiteRegistry.getInstance().getCurrentSite();

        if(config != null && config.hasProvider() && locationHandle != null) {
            Location loc = config.getProvider().getLocation();
            locationHandle.setExternaLocation(loc);
        }
    }

    /**
     * When true, every start method posts its start call 3000 ms later on a Handler instead of
     * starting at once; the handles themselves are still created immediately.
     */
    private boolean startDelayed = false;
    public void setStartDelayed(boolean yes)
    {
        startDelayed = yes;
    }
    
    /**
     * The handle is created on the first call only, so a later call with a different appKey keeps
     * using the first key until clearAnalytics nulls the handle.
     */
    public void startAnalytics(String appKey)
    {
        if(analyticsHandle == null)
        {
            analyticsHandle = new NAOAnalyticsHandle(context, MyNaoService.class, "NAOLogger_" + appKey, this, this);
        }

        if(startDelayed) {
            // new Handler() attaches to the calling thread's Looper, so the delayed path must be
            // called from a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-checked because clearAnalytics may null the field during the 3 s delay;
                    // the runnable reads the field rather than a captured handle.
                    if (analyticsHandle != null)
                        analyticsHandle.start();
                }
            }, 3000);
        }
        else {
            analyticsHandle.start();
        }
    }

    private NAOBeaconReportingHandle beaconReportingHandle = null;
    public void startBeaconReporting(String appKey)
    {
        // Same lazy creation as analytics: the appKey only takes effect when the handle is first
        // made or after clearBeaconReporting.
        if(beaconReportingHandle == null)
        {
            beaconReportingHandle = new NAOBeaconReportingHandle(context, MyNaoService.class, "NAOLogger_" + appKey, this, this);
        }

        if(startDelayed) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (beaconReportingHandle != null) // a reset in the 3 s cleared it
                        beaconReportingHandle.start();
                }
            }, 3000);
        }
        else {
            beaconReportingHandle.start();
        }
    }
    
    /**
     * Whether the static connection is bound. startAndBind sets it when bindService succeeds,
     * onServiceConnected sets it again, and only releaseService clears it.
     */
    private static boolean bound = false;

    /**
     * Creates the logger manager if needed and starts sensor listening with the config's Wi-Fi and
     * BLE flags. A null config throws, and any throwable is rethrown, so true is returned only
     * when the call succeeds.
     */
    public boolean startSensorListening(String keycode, PositioningConfig config)
    {
        try
        {
            if(this.loggerManager == null)
            {
                this.loggerManager = new NAOLoggerManager(this.context, MyNaoService.class, this, this);
            }

            this.loggerManager.startListeningSensors("NAOLogger_" + keycode, config.isWifiEnabled(), config.isBleEnabled());
            return true;
        }
        catch(Throwable t)
        {
            throw t;
        }
    }

    /**
     * A missing logger manager is turned into a RemoteException, logged and swallowed, and true is
     * still returned, so the return value does not show whether logging actually started.
     */
    public boolean startLogging(String fileName, boolean email)
    {
        try
        {
            try
            {
            if(this.loggerManager == null)
            {
                throw new RemoteException();
            }

            this.loggerManager.startLogging(fileName, email);
        }
        catch(RemoteException re)
        {
            AndroidLog.logError(logTag, "Cannot start logging while starting:" + re.toString());
        }
            return true;
        }
        catch(Throwable t)
        {
            throw t;
        }
    }

    /**
     * Uses the same lazy creation and optional 3 s delay as the other start methods; the keycode
     * only matters when the handle is first made.
     */
    public void startGeofencing(String keycode)
    {
        if(this.geofencingHandle == null)
        {
            geofencingHandle = new NAOGeofencingHandle(this.context, MyNaoService.class, "NAOLogger_" + keycode, this, this);
        }

        if(startDelayed) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (geofencingHandle != null)
                        geofencingHandle.start();
                }
            }, 3000);
        }
        else {
            geofencingHandle.start();
        }
    }

    /**
     * The location handle created here is also required by updateExternalLocation and
     * getDatabaseVersions; until it exists, the first does nothing and the second returns null.
     */
    public void startLocation(String keycode)
    {
        if(this.locationHandle == null)
        {
            this.locationHandle = new NAOLocationHandle(this.context, MyNaoService.class, "NAOLogger_" + keycode, this, this);
        }

        if(startDelayed) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (locationHandle != null)
                        locationHandle.start();
                }
            }, 3000);
        }
        else {
            this.locationHandle.start();
        }
    }


    /**
     * Gated by the shared DebugSettings flag, which reset leaves true.
     */
    public void startBeaconReportingIfEnabled(String keycode){
        if(DebugSettings.getInstance().beaconReportingEnabled)
            startBeaconReporting(keycode);
    }

    private NAOTrackingHandle trackingHandle = null;
    /**
     * Same lazy-create and delayed-start pattern; the keycode only matters until the handle exists
     * or after clearTracking.
     */
    public void startTracking(String keycode)
    {
        if(trackingHandle == null)
        {
            trackingHandle = new NAOTrackingHandle(context, MyNaoService.class, "NAOLogger_" + keycode, this, this);
        }

        if(startDelayed) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (trackingHandle != null)
                        trackingHandle.start();
                }
            }, 3000);
        }
        else {
            trackingHandle.start();
        }
    }

    /**
     * The stop methods keep the handle, so a later start reuses the same object; only the matching
     * clear method drops it.
     */
    public void stopAnalytics()
    {
        if(analyticsHandle != null)
            analyticsHandle.stop();
    }

    public void stopBeaconReporting()
    {
        if(this.beaconReportingHandle != null)
            this.beaconReportingHandle.stop();
    }

    /**
     * As in startLogging, a missing logger manager is only logged and true is still returned.
     */
    public boolean stopListening()
    {
        try
        {
            try
            {
                if(this.loggerManager == null)
                {
                    throw new RemoteException();
                }

                this.loggerManager.stopListening();
            }
            catch(RemoteException re)
            {
                AndroidLog.logError(logTag, "Cannot stop Listening nao:" + re.toString());
            }
            return true;
        }
        catch(Throwable t)
        {
            throw t;

        }
    }

    /**
     * Follows the same rule: with no logger manager the failure is logged and the method still
     * reports true.
     */
    public boolean stopLogging()
    {
        try
        {
            try
            {
                if(this.loggerManager == null)
                {
                    throw new RemoteException();
                }

                this.loggerManager.stopLogging();
            }
            catch(RemoteException re)
            {
                AndroidLog.logError(logTag, "Cannot connect to service while stopping log:" + re.toString());
            }
            return true;
        }catch(Throwable t )
        {
            throw t;
        }
    }

    public void stopGeofencing()
    {
        if(this.geofencingHandle != null)
            this.geofencingHandle.stop();
    }

    public void stopLocation()
    {
        if(this.locationHandle != null)
            this.locationHandle.stop();
    }

    public void stopTracking()
    {
        if(this.trackingHandle != null)
            this.trackingHandle.stop();
    }

    /**
     * Creates the logger manager if needed. Any exception is logged and swallowed, so a failed
     * switch is never reported to the caller.
     */
    public void updateSensors(boolean wifi, boolean ble, boolean compass, boolean gps)
    {
        try
        {
            if(this.loggerManager == null)
            {
                this.loggerManager = new NAOLoggerManager(this.context, MyNaoService.class, this, this);
            }

            // The SDK takes its flags in the order wifi, gps, compass, ble, which differs from
            // this method's parameter order.
            loggerManager.switchSensors(wifi, gps, compass, ble);
        }
        catch(Exception re)
        {
            AndroidLog.logError(logTag, "Cannot connect to service while switchSensors:" + re.toString());
        }
    }

    /**
     * The file name gets the same "NAOLogger_" prefix as the keys, and results go to the given
     * syncListener rather than to this service's listener.
     */
    public void synchronize(String fileName, NAOSyncListener syncListener)
    {
        try
        {
            if(this.loggerManager == null)
            {
                this.loggerManager = new NAOLoggerManager(this.context, MyNaoService.class, this, this);
            }

            this.loggerManager.synchronize("NAOLogger_" + fileName, syncListener);
        }
        catch(Exception re)
        {
            AndroidLog.logError(logTag, "Cannot start Listening nao:" + re.toString());
        }
    }


    /**
     * Latest fix: created on the first onLocationChanged and then updated in place, so the object
     * returned by getLocation keeps changing after it is handed out.
     */
    private PositionFix lastLocation = null;
    @Override
    public PositionFix getLocation() {
        return lastLocation;
    }

    @Override
    public void deviceHasLimitedAccuracy() {
        if(listener != null)
            listener.onLimitedAccuracy();
    }

    /**
     * Each of these stays null until its start method creates it (init for the logger manager) and
     * becomes null again after the matching clear method.
     */
    private NAOAnalyticsHandle analyticsHandle = null;
    private NAOLoggerManager loggerManager = null;
    private NAOLocationHandle locationHandle = null;
    private NAOGeofencingHandle geofencingHandle = null;

    /**
     * Drops the reference without calling stop. The next start builds a new handle, and a delayed
     * start that is still pending finds null and does nothing.
     */
    public void clearAnalytics() {
        analyticsHandle = null;
    }
    
    public void clearGeofencing() {
        this.geofencingHandle = null;
    }

    public void clearLocation() {
        this.locationHandle = null;
    }

    public void clearBeaconReporting() {
        beaconReportingHandle = null;
    }

    public void clearLogger() {
        this.loggerManager = null;
    }

    /**
     * Every bind gets the same binder, whose getService returns this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.alwaysWarn(logTag, "onBind service ............. ");
        return binder;
    }

    @Override
    public void onBleBeaconsNumberChanged(int i)
    {
        if(listener != null)
            listener.onBleBeaconsCountChanged(i);
    }

    @Override
    public void onBleListChanged(ArrayList<LoggerBeaconData> arrayList) {
        if(listener != null)
            listener.onBleListUpdated(arrayList);
    }

    /**
     * The alert is built only so its name can be logged; it is not passed to the listener. The
     * timestamp is the millisecond clock cast to int, which keeps only the low 32 bits and can be
     * negative.
     */
    @Override
    public void onEnterGeofence(int regionId, String name) {
        int timestamp = (int)System.currentTimeMillis();

        NaoAlert alert = new NaoAlert(timestamp, name, "",
                new ArrayList<>(Arrays.asList(new NAOAlertRule(timestamp, TALERTRULE.ENTERRULE, regionId, -1 ,-1))),
                0L, 0L  );

        android.util.Log.w(logTag, "dbg: onEnterGeofence : " + alert.getName());
    }

    /**
     * Entering a site is the point at which the site's external location is pushed to the location
     * handle.
     */
    @Override
    public void onEnterSite(String name) {
        android.util.Log.w(logTag, "onEnterSite  ... : " + name);


        updateExternalLocation();

    }

    /**
     * The error code and message are folded into one string for the listener.
     */
    @Override
    public void onError(NAOERRORCODE error, String message) {
        if(listener != null ){
            listener.onErrorMessage("onError : code: " + error + " message: " + message);
        }
    }

    @Override
    public void onExitGeofence(int regionId, String name) {

        // Mirrors onEnterGeofence: the alert is built only for its name in the log, with the same
        // rule type and the same truncated int timestamp.
        int timestamp = (int)System.currentTimeMillis();

        NaoAlert alert = new NaoAlert(timestamp, name, "",
                new ArrayList<>(Arrays.asList(new NAOAlertRule(timestamp, TALERTRULE.ENTERRULE, regionId, -1 ,-1))),
                0L, 0L  );

        android.util.Log.w(logTag, "dbg: onExitGeofence : " + alert.getName());
    }

    @Override
    public void onExitSite(String name) {
        android.util.Log.w(logTag, "onExitSite  ...  : " + name);
    }

    @Override
    public void onFilteredBleListChanged(ArrayList<LoggerBeaconData> arrayList) {
        if(listener != null)
            listener.onFilteredBleList(arrayList);
    }

    @Override
    public void onFireNaoAlert(NaoAlert naoAlert)
    {
        android.util.Log.w(logTag, "dbg: onFireNaoAlert : " + naoAlert.getName());

        if(listener != null)
            listener.onFireNaoAlert(naoAlert);
    }

    /**
     * Reads heading_accuracy and vertical_accuracy from the extras bundle, using 0 when a key is
     * missing, so the Location passed in must carry an extras bundle.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if(lastLocation == null)
        {
            lastLocation = new PositionFix(location.getLongitude(),
					location.getLatitude(),
					location.getAltitude(),
					location.getAccuracy(),
                    location.getExtras().getFloat("heading_accuracy", 0.0F),
					location.getBearing(),
					location.hasAltitude(), location.getExtras().getFloat("vertical_accuracy", 0.0F));
        }
        else
        {
            lastLocation.updatePositionFull(location.getLongitude(),
                    location.getLatitude(),
                    location.getAltitude(),
                    location.getAccuracy(),
                    location.getExtras().getFloat("heading_accuracy", 0.0F),
                    location.getBearing(),
                    location.hasAltitude(), location.getExtras().getFloat("vertical_accuracy", 0.0F));
        }

        // setVenue receives the static instance, which is still null if this callback arrives
        // before onServiceConnected.
        lastLocation.setVenue(instance);
        if(listener != null)
            listener.onLocationUpdated(lastLocation);

        // In foreground mode each fix is shown under notification id 123, the same id
        // onStartCommand passes to startForeground. Indoor fixes show their altitude; other fixes
        // show "OS" instead.
        if(foreground) {
            String msg = "Time: " + TimeUtils.DATE_TIME_FORMAT.format(new Date()) +
                    "\n" + "lat: " + lastLocation.getLatitude() +
                    "\n" + "lon: " + lastLocation.getLongitude() +
                    "\n" + "alt: " + (lastLocation.isIndoor() ? String.valueOf(lastLocation.getAltitude()) : "OS") +
                    "\n" + "acc: " + lastLocation.getAccuracy() +
                    "\n" + "bea: " + lastLocation.getBearing();

            NotificationHelper.showNotification(this, "", msg, android.R.drawable.ic_dialog_info,
                    123, NotificationHelper.createNotificationChannel(this),
                    false, true, false, null, null);
        }

    }

    /**
     * The listener gets the status first. The text mapping below is only logged, and at error
     * level for every status, including NAO_FIX_AVAILABLE.
     */
    @Override
    public void onLocationStatusChanged(TNAOFIXSTATUS status) {
        if(listener != null)
            listener.onFixStatusChanged(status);

        String msg;
        switch(status){
            case NAO_FIX_AVAILABLE:
                msg = "AVAILABLE !";
                break;
            case NAO_TEMPORARY_UNAVAILABLE:
                msg = "TEMPORARILY_UNAVAILABLE !";
                break;
            case NAO_OUT_OF_SERVICE:
                msg = "OUT_OF_SERVICE !";
                break;
            case NAO_COARSE_LOCATION:
                msg = "COARSE_LOCATION !";
                break;
            default:
                msg = "unexpected Service status!";
                break;
        }

        AndroidLog.logError(logTag, msg);

        if(foreground) {
            // Uses the init context, whereas the other notifications use this service; both are
            // posted under id 123.
            NotificationHelper.showTimestampedNotification(context, "", "onLocationChanged >> " + status, 123, NotificationHelper.createNotificationChannel(this), false);
        }
    }

    @Override
    public void onReplayComplete() {
        android.util.Log.w(logTag, "onReplayComplete  ...");
    }


    /**
     * In foreground mode this has to call startForeground soon after startForegroundService, or
     * Android stops the app. It returns the base class's default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.alwaysWarn(logTag,"onStartCommand");
        if(foreground) {

            // context comes from init, so init must have run on this instance before a foreground
            // start reaches this line.
            String title = context.getString(R.string.app_name);
            String message = title + " running";
            Notification notification = NotificationHelper.buildSimpleNotification(this,
                    "", message, R.drawable.ic_application,
                    NotificationHelper.createNotificationChannel(this),
                    true, false, false,
                    null, null);

            startForeground(123, notification);
        }


        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onSynchronizationFailure(NAOERRORCODE error,String message) {
        if(listener != null)
            listener.onSynchronizationFailure(error, message);
    }

    @Override
    public void onSynchronizationSuccess() {
        if(listener != null)
            listener.onSynchronizationSuccess();
    }

    @Override
    public void onWifiAPsNumberChanged(int count) {
        if(listener != null)
            listener.onWifiAPsNumberChanged(count);
    }

    public void clearTracking() {
        trackingHandle = null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null rather than throwing when startLocation has not yet created the location
     * handle.
     */
    public String getDatabaseVersions() {
        try
        {
            if(this.locationHandle == null)
            {
                throw new RemoteException();
            }

            return this.locationHandle.getDatabaseVersions();
        }
        catch(RemoteException re)
        {
            AndroidLog.logError(logTag, "Cannot connect to service while getDatabaseVersions:" + re.toString());
        }
        return null;
    }

    /**
     * Each requires callback is logged at warn level even when no listener is set, and is then
     * passed on when one is.
     */
    @Override
    public void requiresBLEOn() {
        android.util.Log.w(logTag, "requiresBLEOn  ...");

        if(listener != null)
            listener.onBleRequired();
    }

    @Override
    public void requiresCompassCalibration() {
        android.util.Log.w(logTag, "requiresCompassCalibration  ...");

        if(listener != null)
            listener.requiresCompassCalibration();
    }

    @Override
    public void requiresLocationOn() {
        android.util.Log.w(logTag, "requiresLocationOn  ...");

        if(listener != null)
            listener.onLocationRequired();
    }

    @Override
    public void requiresWifiOn() {
        android.util.Log.w(logTag, "requiresWifiOn  ...");

        if(listener != null)
            listener.onWifiRequired();
    }

    /**
     * Unlike the other logger calls, this one does not check the logger manager for null, so init
     * must have created it first.
     */
    public List<CGeofencePolygon> getGeofencePolygons(String evName)
    {
        return loggerManager.regionsOfAllActiveAlerts(evName);
    }

    public String getSoftwareVersion() {
        return NAOServicesConfig.getSoftwareVersion();
    }

    /**
     * True from the first onLocationChanged onward; nothing in this class sets lastLocation back
     * to null.
     */
    public boolean hasLocation()
    {
        return lastLocation != null;
    }

    /**
     * Must be called on the bound instance before any start, stop or sensor call, because it sets
     * the context every handle is built with. It also creates the logger manager unless one
     * already exists.
     */
    public void init(Context context)
    {
        Log.alwaysWarn(logTag, "init");
        this.context = context.getApplicationContext();


        if(this.loggerManager == null)
        {
            this.loggerManager = new NAOLoggerManager(this.context, MyNaoService.class, this, this);
        }
    }

    /**
     * Same pattern as startLogging: a missing logger manager is logged and true is still returned.
     */
    public boolean recordMarker(long epoch, double latitude, double longitude, double height, int zoneId)
    {
        try
        {
            try
            {
                if(this.loggerManager == null)
                {
                    throw new RemoteException();
                }

                this.loggerManager.recordMarker(epoch, latitude, longitude, height, zoneId);
            }
            catch(RemoteException re)
            {
                AndroidLog.logError(logTag, "Cannot connect to service while recordMarker:" + re.toString());
            }
            return true;
        }catch(Throwable t )
        {
            throw t;
        }
    }

    /**
     * Only one listener is kept; a new one replaces the old. Callbacks check it for null before
     * calling it.
     */
    public void setListener(ServiceEventListener l)
    {
        listener = l;
    }

    /**
     * An empty epdId sets the BLE scan filter to an empty list. Otherwise each UUID that
     * NaoContext.getUuidList returns for the .nao external-files directory and that id is added as
     * a manufacturer filter. The BLE sensor is reset in both cases. A null epdId, or a null
     * external-files directory, throws inside the try, and the exception is only printed.
     */
    public void applySensorsFilter(String epdId)
    {
        try {
            if(epdId.isEmpty())
            {
                NaoServiceManager.getService().getNaoContext().getSensorsManager().setBLEDevicesScanFilter(new ArrayList<String>());
            }
            else
            {
                for(String uuid:NaoContext.getUuidList(this.context.getExternalFilesDir(".nao").getAbsolutePath(), epdId))
                {
                    NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor().addManufacturerFilter(uuid);
                }
            }
            NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor().reset();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }
}

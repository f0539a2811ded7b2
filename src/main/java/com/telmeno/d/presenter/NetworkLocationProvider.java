/*
 * Supplies positions pushed over a network location stream for this device. Given a context, a
 * listener and a configured endpoint, start runs a LocationStreamClient on its own thread, with a
 * client id built from the Wi-Fi MAC. onNetworkLocationReceived keeps only reports whose tag MAC
 * matches that MAC. It updates one reused PositionFix, then posts a fix-available status and the
 * location to the listener on the main thread. reset drops the listener and the location, which
 * stops delivery until start succeeds again.
 */
package com.telmeno.d.presenter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.beacon.PositionFix;
import com.telmeno.storage.AndroidLog;
import com.telmeno.storage.ApiUrls;
import com.telmeno.naologger.service.ServiceEventListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import remote.common.bytes.ByteSequence;
import remote.location.stream.client.connection.LocationStreamClient;
import remote.location.stream.proto.message.LocationReport;
import remote.location.stream.proto.message.TagLocation;

import java.util.Date;

public class NetworkLocationProvider implements LocationProvider {
    private static final NetworkLocationProvider INSTANCE = new NetworkLocationProvider();
    private PositionFix lastLocation = null;
    private Context context = null;
    private Thread thread = null;
    private ServiceEventListener listener = null;

    /**
     * Wi-Fi MAC reported by WifiManager, or null without a context.
     */
    private String getMacAddress() {
        if (context != null) {
            final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInf = wifiMan.getConnectionInfo();
            return wifiInf.getMacAddress();
        }

        return null;
    }

    public static final NetworkLocationProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public PositionFix getLocation() {
        return lastLocation;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean hasLocation() {
        return (lastLocation != null);
    }

    /**
     * Ignored until setContext has run and a start has kept a listener.
     */
    public void onNetworkLocationReceived(LocationReport location) {
        if (context != null && listener != null) {
            final String mac = getMacAddress();
            // Report timestamps are in seconds, and Date takes milliseconds, so 90 becomes 90000;
            // the long literal keeps the product in long arithmetic.
            final Date timestamp = new Date(location.getTimestamp() * 1000L);
            AndroidLog.logError(NetworkLocationProvider.class.getSimpleName(), "/*dbg*/dbg timestamp " + timestamp);

            if (location.hasTagLocation()) {
                final TagLocation tagLocation = location.getTagLocation();
                if (tagLocation.hasTag()) {
                    final ByteSequence macAddrBytes = tagLocation.getTag().getMacAddress();
                    // Masking with 0xFF prints each byte as two hex digits, so -1 gives ff. The
                    // comparison ignores case, so an upper-case device MAC still matches.
                    final String macAddrBleformat = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                            macAddrBytes.byteAt(0) & 0xFF,
                            macAddrBytes.byteAt(1) & 0xFF,
                            macAddrBytes.byteAt(2) & 0xFF,
                            macAddrBytes.byteAt(3) & 0xFF,
                            macAddrBytes.byteAt(4) & 0xFF,
                            macAddrBytes.byteAt(5) & 0xFF);
                    if (macAddrBleformat.equalsIgnoreCase(mac)) {
                        final double lat = tagLocation.getLatitude();
                        final double lon = tagLocation.getLongitude();
                        final double alt = tagLocation.getAltitude();
                        final int accuracy = tagLocation.getAccuracy();
                        // One PositionFix is created on the first match and updated in place
                        // afterwards, so holders of it see later updates.
                        if (lastLocation == null) {
                            lastLocation = new PositionFix(lon, lat, alt, accuracy, 0.0f, 0.0f);
                        } else {
                            lastLocation.updatePosition(lon, lat, alt, accuracy, 0.0f, 0.0f);
                        }
                        lastLocation.setVenue(INSTANCE);
                        lastLocation.setTimestamp(timestamp);
                        AndroidLog.logWarning(NetworkLocationProvider.class.getName(), "onNetworkLocationChanged for " + mac + " at " + lat + ", " + lon + ", " + alt);

                        // The listener is checked again on the main thread because reset may clear
                        // it after posting. lastLocation is read when the runnable runs.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFixStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
                                    listener.onLocationUpdated(lastLocation);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Clears the previous listener and location first. The thread is created when none exists or
     * the previous one has finished, only when an endpoint is configured, and the listener is kept
     * only if a thread exists.
     */
    public void start(ServiceEventListener listener) {
        reset();
        if (context != null && listener != null) {
            // A thread that has not terminated is kept, and is started below only if it is not
            // alive.
            if (thread == null || thread.getState() == Thread.State.TERMINATED) {
                // check whether we have an endpoint to connect to
                final String address = ApiUrls.getNetworkLocEndpoint();
                if (address != null) {
                    final String clientId = "location/" + getMacAddress();

                    thread = new Thread(new LocationStreamClient(address, clientId));
                }
            }

            if (thread != null) {
                this.listener = listener;
                if (!thread.isAlive()) {
                    thread.start();
                }
            }
        }
    }

    /**
     * Leaves the stream thread as it is; only delivery stops.
     */
    public void reset() {
        lastLocation = null;
        listener = null;
    }
}

package com.telmeno.storage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.telmeno.models.NaoApplication;

/**
 * Holds one BLE payload and advertises it. The payload is either service data under serviceUuid
 * or, for iBeacon, manufacturer data.
 */
public class BeaconAdvertiser {
    public final String tag = BeaconAdvertiser.class.getSimpleName();

    // Mode for advertising
    private int advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;

    // Power level for advertising
    private int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;

    // Manufacturer id
    private int manufacturerId = 0;

    // Service uuid
    public static final ParcelUuid serviceUuid = ParcelUuid.fromString("0000FDED-0000-1000-8000-00805F9B34FB");
    /**
     * Set by setBeacon or setDeviceBeacon and cleared by setIBeacon. While it is set, the
     * start methods send service data and ignore manufacturerId.
     */
    private ParcelUuid serviceDataUuid = null;

    // Can be connectable of not
    private boolean connectable = false;

    private byte[] beaconData;

    private BluetoothAdapter adapter;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback callback;

    // If advertising
    private boolean advertising;

    private Context context;



    public BeaconAdvertiser(Context context) {
        this.context = context;
        this.advertising = false;

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a manager, adapter and advertiser stay null.
        if(manager != null){
            adapter = manager.getAdapter();
            // This is null while Bluetooth is off, so the start methods fetch it again.
            advertiser = adapter != null ? adapter.getBluetoothLeAdvertiser() : null;
        } else {
            Log.e(tag, "Emulation: Failed to get BluetoothManager");
        }
    }


    /**
     * Checks if the running phone support advertising.
     * @param context preferably application context
     * @return 0 if advertising is supported, 1 if the API level is too low, 2 if BLE is missing,
     * 5 if multiple advertisement is not supported, 4 otherwise.
     */
    public static int checkSupport(Context context){
        // The default 4 also covers exceptions. It also covers a null advertiser on a device that
        // supports multiple advertisement, for example while Bluetooth is off.
        int result = 4;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            result = 1;
        } else if (!context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            result = 2;
        } else {
            try {
                if (((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter().getBluetoothLeAdvertiser() == null) {
                    // Multiple-advertisement support is checked only when no advertiser is
                    // available, to tell 5 apart from 4.
                    if (!((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                            .getAdapter().isMultipleAdvertisementSupported()) {
                        result = 5;
                    }
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                // Keep the default result
            }
        }

        return result;
    }


    /**
     * Converts string representation of hex values to byte array.
     *
     * @param str The string representation of the hex value.
     * @return the byte array
     */
    public static byte[] hexToBytes(String str) {
        // An odd length throws at charAt(i + 1). Example: "0215" gives {0x02, 0x15}, and "ab"
        // gives (10 << 4) + 11 = 171, stored as (byte) -85.
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character, so bad input yields wrong bytes
            // instead of an error.
            int i1 = (Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16);
            data[i / 2] = (byte) i1;
        }
        return data;
    }


    /**
     * Builds iBeacon data block
     * @param uuid String representation of uuid.
     * @param major  major beacon id.
     * @param minor minor beacon id.
     * @return byte array representation of the beacon.
     */
    public byte[] buildIBeaconData(String uuid, int major, int minor) {
        // 0215 prefix followed by uuid (32 chars), major and minor (4 chars + 4 chars) and "ab" for txpower
        String beacon = String.format("0215%32s%04x%04xab", uuid, major, minor).replace(' ', '0');
        // The uuid must be hex without dashes. A shorter one is left-padded with '0'. A major
        // above 0xFFFF or a negative one prints more than 4 digits. Example: major 1, minor 258
        // give "0001" "0102", for 23 bytes in all.
        return hexToBytes(beacon);
    }


    /**
     * Set up beacon data block. Creates advertiser packet.
     *
     * @param cmd - command code
     * @param tmstp - time stamp
     * @param sessionID - session id
     * @param latitude - lat value
     * @param longitude - lon value
     * @param altitude - alt value
     */
    public void setBeacon(int cmd, long tmstp, String sessionID, double latitude, double longitude, double altitude) {
        // Selects the service-data path in the start methods.
        serviceDataUuid = serviceUuid;

        // Multiply lat and lon by 1e7, alt by 1e2
        int lat = (int) (latitude * 1e7);
        // Scaling by 1e7 fits an int, since 180 gives 1800000000 < 2147483647. The cast truncates
        // toward zero, and %08x prints a negative value in two's complement, for example -1 as
        // ffffffff.
        int lon = (int) (longitude * 1e7);
        // %04x and %08x only pad. alt is sent as its low 16 bits. A tmstp above 0xFFFFFFFF
        // prints more digits and shifts every later field.
        int alt = (int) (altitude * 1e2);

        // Prepare packet
        String beacon = String.format("01%02x%s%08x%08x%08x%04x0000", cmd, StringUtils.toHex(sessionID), tmstp, lat, lon, alt & 0xFFFF);

        // Layout: 01, cmd byte, session hex, 4-byte tmstp, 4-byte lat, 4-byte lon, 2-byte alt, 2
        // zero bytes.
        beaconData =  hexToBytes(beacon);

        // Hex dump used only for the log line below.
        StringBuilder data = new StringBuilder(beaconData.length * 2);
        for (byte b : beaconData)
            data.append(String.format("%02x", b));

        com.telmeno.helpers.Log.restricted(tag, "cmd: " + cmd +
                ", tmstp: " + tmstp +
                ", sessionID: " + sessionID +
                ", lat: " + lat  +
                ", lon: " + lon  +
                ", alt:" + alt  +
                ", '0x':" + data.toString());
    }

    /**
     * Set up a device beacon data block with the truncated production key and the device id.
     */
    public void setDeviceBeacon(int cmd, long tmstp, String sessionID, String deviceId) {
        serviceDataUuid = serviceUuid;

        // Throws if the production key is shorter than 6 characters. deviceId goes in as-is and
        // must already be hex. Here tmstp takes 8 bytes, not 4.
        String truncatedApiKey = StringUtils.toHex( NaoApplication.current.getProductionKey().substring(0,6));
        String beacon = String.format("01%02x%s%016x%s%s", cmd, StringUtils.toHex(sessionID), tmstp, truncatedApiKey, deviceId);

        beaconData =  hexToBytes(beacon);

        StringBuilder data = new StringBuilder(beaconData.length * 2);
        for (byte b : beaconData)
            data.append(String.format("%02x", b));

        com.telmeno.helpers.Log.restricted(tag, "cmd: " + cmd +
                ", tmstp: " + tmstp +
                ", sessionID: " + sessionID +
                ", apikey: " + NaoApplication.current.getProductionKey().substring(0,6) +
                ", deviceId: " + deviceId +
                ", '0x':" + data.toString());
    }


    /**
     * Set up beacon data block. Creates advertiser packet.
     *
     * @param uuid (String) - iBeacon uuid
     * @param major - Beacon major number
     * @param minor - Beacon minor number
     */
    public void setIBeacon(String uuid, int major, int minor) {

        // Cleared so that the start methods send manufacturer data.
        serviceDataUuid = null;
        beaconData = buildIBeaconData(uuid, major, minor);

        // Apple
        manufacturerId = 0x4c;
    }


    /**
     * Sets transmission Power Level.
     * @param level - level of transmission power
     */
    public void setTxPower(int level) {

        // Fit in range
        if(level<0)
            level = 0;
        // The clamp keeps the value within ADVERTISE_TX_POWER_ULTRA_LOW (0) to
        // ADVERTISE_TX_POWER_HIGH (3).
        if(level>3)
            level = 3;

        txPowerLevel = level;
    }


    /**
     * Initialize BLE advertising process.
     * If advertiser is already running, restarts it with data specified
     *
     * @param advertiseCallback   The <code>AdvertiseCallback</code> to use for the operation.
     * @throws NullPointerException If no beacon data has been set.
     */
    public void startAdvertising(AdvertiseCallback advertiseCallback) {
        // Fetched again in case Bluetooth was off at construction.
        if(advertiser == null)
            advertiser = adapter.getBluetoothLeAdvertiser();

        // A running advertisement is stopped so the new payload replaces it.
        if (advertising)
            stopAdvertising();

        // This check runs after the stop, so a previous advertisement has already ended when it
        // throws.
        if (beaconData == null)
            throw new NullPointerException("Emulation: data cannot be null. Set beacon before starting advertising");

        Log.v(tag, "Emulation: Starting advertising");
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();

        // With neither a service UUID nor a manufacturer id, an empty payload is advertised.
        if (serviceDataUuid!=null) {
            dataBuilder.addServiceUuid(serviceDataUuid);
            dataBuilder.addServiceData(serviceDataUuid, beaconData);
        }
        else if (manufacturerId>0)
            dataBuilder.addManufacturerData(manufacturerId, beaconData);

        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(advertiseMode);
        settingsBuilder.setTxPowerLevel(txPowerLevel);
        settingsBuilder.setConnectable(connectable);

        // Kept because stopAdvertising must pass the same callback instance.
        callback = advertiseCallback;

        try {
            // An exception here is only logged, and advertising stays false.
            advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertiseCallback);
            // Set when the call returns, before the callback reports the outcome. A start failure
            // does not reset it.
            advertising = true;
            Log.v(tag, "EmulationAdvertising Started");
        } catch (Exception e) {
            Log.e(tag, "Emulation: Cannot start advertising due to exception");
        }
    }

    /**
     * Starts single broadcasting.
     * @throws NullPointerException If no beacon data has been set.
     */
    public void startBroadcasting() {

        if(advertiser == null)
            advertiser = adapter.getBluetoothLeAdvertiser();

        if (advertising)
            stopAdvertising();

        if (beaconData == null)
            throw new NullPointerException("startBroadcasting: data cannot be null. Set beacon before starting advertising");

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // Exclude DeviceName from advertise packet.
        dataBuilder.setIncludeDeviceName(false);
        // Exclude TxPower from advertise packet.
        dataBuilder.setIncludeTxPowerLevel(false);

        if (serviceDataUuid!=null) {
            dataBuilder.addServiceUuid(serviceDataUuid);
            dataBuilder.addServiceData(serviceDataUuid, beaconData);
        } else if (manufacturerId>0)
            dataBuilder.addManufacturerData(manufacturerId, beaconData);

        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(advertiseMode);
        settingsBuilder.setTxPowerLevel(txPowerLevel);
        // 0 means no time limit. The broadcast is instead stopped 1.1 s after onStartSuccess.
        settingsBuilder.setTimeout(0);

        settingsBuilder.setConnectable(connectable);

        // Stored in the field so that stopAdvertising and the timed stop below use this instance.
        callback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                String errorReason;
                if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    errorReason = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
                } else if (errorCode == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    errorReason = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
                } else if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                    errorReason = "ADVERTISE_FAILED_ALREADY_STARTED";
                } else if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE) {
                    errorReason = "ADVERTISE_FAILED_DATA_TOO_LARGE";
                } else if (errorCode == ADVERTISE_FAILED_INTERNAL_ERROR) {
                    errorReason = "ADVERTISE_FAILED_INTERNAL_ERROR";
                } else {
                    errorReason = "unknown";
                }

                Log.v(tag, "startBroadcasting >> onStartFailure: " + errorReason);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.v(tag, "startBroadcasting >> onStartSuccess");

                // Schedule stopping in 1.1 s
                Handler handler = new Handler(context.getMainLooper());
                final AdvertiseCallback self = this;
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // Stop it here
                        if (callback == self) {
                            advertiser.stopAdvertising(self);
                            advertising = false;
                        }
                    }
                }, 1100);  // Wait 1.1 s
            }
        };

        try {
            advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), callback);
            advertising = true;
        } catch (Exception e) {
            Log.e(tag, "startBroadcasting: Cannot start advertising due to exception");
        }

    }

    /**
     * Stops BLE Advertising.
     */
    public void stopAdvertising() {

        // A stop without a start is a no-op.
        if (!advertising)
            Log.v(tag, "Emulation: Skipping stop advertising -- not started");
        else {
            try {
                advertiser.stopAdvertising(callback);
                Log.v(tag, "Emulation StopAdvertising called");
            } catch (IllegalStateException e) {
                // Thrown while Bluetooth is off. The state is still reset below, so no stop is
                // retried.
                Log.e(tag, "Emulation: Bluetooth is turned off. Transmitter stop call failed.");
            }

            callback = null;
            advertising = false;
        }
    }
}

/*
 * Stand-in for a configurable beacon, a device that can't be had here. It is a BLE peripheral written against the
 * Android API: it advertises, serves the configuration characteristics the app writes (plus the Device Information
 * firmware revision) from a GATT server, which accepts the app's connection, and stores every value written to a
 * characteristic, by UUID. On hardware it would run on a second phone. Robolectric's Bluetooth shadows don't link a
 * central to a peripheral, so under Robolectric the test links them, before the app scans:
 *
 *   shadowOf(adapter.getBluetoothLeScanner()).addScanResult(beacon.getScanResult(-50));
 *   shadowOf(beacon.getDevice()).setGattConnectionInterceptor(gatt -> {
 *       shadowOf(gatt).addDiscoverableService(beacon.getService());
 *       shadowOf(gatt).notifyConnection(beacon.getDevice().getAddress());
 *   });
 *
 * The app's writes then land in this beacon's characteristics (the shadow GATT writes into the discovered
 * characteristic; a real stack goes through onCharacteristicWriteRequest).
 *
 * It advertises what a configured beacon sends: an iBeacon frame of its identity (the factory one given to identity,
 * then the UUID, major and minor the app writes) and, in its scan response, a telemetry frame, service data under the
 * 16-bit UUID TELEMETRY, big endian: its address (6 bytes), status (1 = OK), occupied battery slots (bit 0 spare,
 * bit 1 paired), advertising power (int8 dBm), advertising interval (ms), minimum voltage (mV), maximum voltage delta
 * (mV), used capacity (mAh, 0 after "Reset consumed mAh") and average current (uA), 2 bytes each. Under Robolectric
 * the test hands getScanResult to the app's scanner as the radio would.
 */
package stub.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBeacon {
    public static final String FIRMWARE = "2.0.0";
    public static final UUID SERVICE = UUID.fromString("42533131-322D-4D2D-412D-505354000000");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final int TELEMETRY = 0x5354;
    /** The characteristics of the attributes the app and the missions write. */
    public static final String[] ATTRIBUTES = {
            "42533131-322D-4D2D-412D-505354001003", "42533131-322D-4D2D-412D-505354001005",
            "42533131-322D-4D2D-412D-505354001101", "42533131-322D-4D2D-412D-505354001102",
            "42533131-322D-4D2D-412D-505354001401", "42533131-322D-4D2D-412D-505354001402",
            "42533131-322D-4D2D-412D-505354001403", "42533131-322D-4D2D-412D-505354001700",
            "aaaaaaaa-bbbb-cccc-dddd-000000000001", "aaaaaaaa-bbbb-cccc-dddd-000000000002",
            "aaaaaaaa-bbbb-cccc-ffff-000000000001", "aaaaaaaa-bbbb-cccc-ffff-000000000009",
            "aaaaaaaa-bbbb-cccc-ffff-00000000000a", "aaaaaaaa-bbbb-cccc-ffff-00000000000b",
            "aaaaaaaa-bbbb-cccc-ffff-00000000000c", "aaaaaaaa-bbbb-cccc-ffff-00000000000d",
            "aaaaaaaa-bbbb-cccc-ffff-00000000000e", "aaaaaaaa-bbbb-cccc-ffff-00000000000f"};

    private final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Map<UUID, byte[]> writes = new LinkedHashMap<>();
    private final BluetoothGattServer server;
    private String uuid;
    private int major, minor;

    /** A characteristic that keeps in the beacon every value written to it. */
    private class Attribute extends BluetoothGattCharacteristic {
        Attribute(String uuid) {
            super(UUID.fromString(uuid), PROPERTY_WRITE, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            synchronized (writes) {
                writes.put(getUuid(), value);
            }
            return super.setValue(value);
        }
    }

    public StandInBeacon(Context context, String macAddress) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(macAddress);
        for (String uuid : ATTRIBUTES) {
            service.addCharacteristic(new Attribute(uuid));
        }
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        revision.setValue(FIRMWARE);
        service.addCharacteristic(revision);
        server = manager.openGattServer(context, new BluetoothGattServerCallback() {
            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice central, int requestId,
                                                     BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                     boolean responseNeeded, int offset, byte[] value) {
                service.getCharacteristic(characteristic.getUuid()).setValue(value);
                if (responseNeeded) {
                    server.sendResponse(central, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
            }

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice central, int requestId, int offset,
                                                    BluetoothGattCharacteristic characteristic) {
                server.sendResponse(central, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        service.getCharacteristic(characteristic.getUuid()).getValue());
            }
        });
        server.addService(service);
        adapter.getBluetoothLeAdvertiser().startAdvertising(
                new AdvertiseSettings.Builder().setConnectable(true).build(),
                new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE)).build(),
                new AdvertiseCallback() {
                });
    }

    /** The identity the beacon was shipped with (UUID as 32 hex digits). */
    public StandInBeacon identity(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        return this;
    }

    private byte[] written(String attribute) {
        synchronized (writes) {
            return writes.get(UUID.fromString(attribute));
        }
    }

    private int written(String attribute, int otherwise) {
        byte[] v = written(attribute);
        return v == null ? otherwise : new BigInteger(1, v).intValue();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGattService getService() {
        return service;
    }

    /** What a scanner hears of this beacon at the given RSSI: its advertisement and scan response. */
    public ScanResult getScanResult(int rssi) {
        ByteBuffer record = ByteBuffer.allocate(62).put(new byte[]{2, 0x01, 0x06});
        byte[] text = written("42533131-322D-4D2D-412D-505354001401");
        String id = text != null ? new String(text, StandardCharsets.UTF_8).trim().replace("-", "") : uuid;
        if (id != null) { // iBeacon: Apple's id, type 2, length 21, UUID, major, minor, power at 1 m
            record.put(new byte[]{26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
            for (int i = 0; i < 32; i += 2) record.put((byte) Integer.parseInt(id.substring(i, i + 2), 16));
            record.putShort((short) written("42533131-322D-4D2D-412D-505354001402", major))
                    .putShort((short) written("42533131-322D-4D2D-412D-505354001403", minor)).put((byte) -59);
        } else {
            record.put(new byte[]{17, 0x07}).order(ByteOrder.LITTLE_ENDIAN).putLong(SERVICE.getLeastSignificantBits())
                    .putLong(SERVICE.getMostSignificantBits()).order(ByteOrder.BIG_ENDIAN);
        }
        record.put(new byte[]{22, 0x16, (byte) TELEMETRY, (byte) (TELEMETRY >> 8)});
        for (String b : device.getAddress().split(":")) record.put((byte) Integer.parseInt(b, 16));
        record.put((byte) 1).put((byte) 3).put((byte) written("42533131-322D-4D2D-412D-505354001101", 0))
                .putShort((short) written("42533131-322D-4D2D-412D-505354001102", 1000)).putShort((short) 2950)
                .putShort((short) 15).putShort((short) (written("aaaaaaaa-bbbb-cccc-ffff-00000000000a") != null ? 0 : 120))
                .putShort((short) 12);
        return new ScanResult(device, ScanRecord.parseFromBytes(Arrays.copyOf(record.array(), record.position())), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** The last value written to each characteristic, in the order first written. */
    public Map<UUID, byte[]> getWrites() {
        synchronized (writes) {
            return new LinkedHashMap<>(writes);
        }
    }
}

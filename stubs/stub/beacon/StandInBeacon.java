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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBeacon {
    public static final String FIRMWARE = "2.0.0";
    public static final UUID SERVICE = UUID.fromString("42533131-322D-4D2D-412D-505354000000");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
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

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGattService getService() {
        return service;
    }

    /** What a scanner hears of this beacon at the given RSSI: its advertisement, flags and service UUID. */
    public ScanResult getScanResult(int rssi) {
        ByteBuffer advertisement = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        advertisement.put(new byte[]{2, 0x01, 0x06, 17, 0x07}).putLong(SERVICE.getLeastSignificantBits())
                .putLong(SERVICE.getMostSignificantBits());
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** The last value written to each characteristic, in the order first written. */
    public Map<UUID, byte[]> getWrites() {
        synchronized (writes) {
            return new LinkedHashMap<>(writes);
        }
    }
}

/*
 * Holds the fields of one BLE advertisement: address, RSSI, timestamp, name, Tx power,
 * manufacturer data, service UUIDs and service data. Two constructors fill them from an
 * advertisement in different ways: one reads a platform ScanRecord, the other parses the raw bytes
 * into AD structures with AdStructureParser. The copy constructor shares arrays and collections
 * instead of duplicating them, so changing one instance's map or list changes the other's.
 */
package com.telmeno.models;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.telmeno.advertisement.AdStructure;
import com.telmeno.advertisement.AdStructureList;
import com.telmeno.advertisement.AdStructureParser;
import com.telmeno.advertisement.ByteUtils;
import com.telmeno.helpers.UuidCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleData {

    //Beacon Timestamp.
    public long mTimestamp;
    // Physical  Address
    public String mAdress;
    public int mBabid;
    public int mChannel;
    public double mPeriod;
    //Raw payload data
    public byte[] mRawData;
    //Signal strength
    public int mRssi;
    //Beacon name
    public String mName;
    //Manufacturer specific data by manufacturer id
    public SparseArray<byte[]> mManufacturerSpecificData;
    //Service Data by service uuid
    public Map<ParcelUuid, byte[]> mServiceData;
    //Service Uuids
    public List<ParcelUuid> mServiceUUIDs;
    //Tx power indicated by the advertisement packet
    public int mTxPowerLevel;
    //is the etiquet connectable
    public boolean mIsConectable;

    /**
     * Empty defaults: numbers are zero, strings are empty and collections are empty, while
     * mRawData is left null.
     */
    public BleData() {
        this.mPeriod = 0;
        this.mTimestamp = 0;
        this.mAdress = "";
        this.mRawData = null;
        this.mRssi = 0;
        this.mName = "";
        this.mManufacturerSpecificData = new SparseArray<>();
        this.mServiceData = new HashMap<>();
        this.mServiceUUIDs = new ArrayList<>();
        this.mTxPowerLevel = 0;
        this.mIsConectable = false;
        this.mChannel = 0;
        this.mBabid = 0;
    }
    /**
     * Copies references, so mRawData, the SparseArray, the map and the list are shared with the
     * source; mPeriod is not copied and stays 0.
     */
    public BleData(BleData data) {
        this.mTimestamp = data.mTimestamp;
        this.mAdress = data.mAdress;
        this.mRawData = data.mRawData;
        this.mRssi = data.mRssi;
        this.mName = data.mName;
        this.mManufacturerSpecificData = data.mManufacturerSpecificData;
        this.mServiceData = data.mServiceData;
        this.mServiceUUIDs = data.mServiceUUIDs;
        this.mTxPowerLevel = data.mTxPowerLevel;
        this.mChannel = data.mChannel;
        this.mIsConectable = data.mIsConectable;
        this.mBabid = data.mBabid;
    }
    /**
     * mName is not set before parsing, so it holds whatever getDeviceName returns, and that may be
     * null.
     */
    public BleData(long timestamp, String adress, ScanRecord record, int rssi) {
        super();
        mTimestamp = timestamp;
        mAdress = adress;
        mRawData = record.getBytes();
        mRssi = rssi;
        mManufacturerSpecificData = new SparseArray<>();
        mServiceData = new HashMap<>();
        mServiceUUIDs = new ArrayList<>();
        parseScanRecord(record);
    }

    /**
     * Unlike the ScanRecord path, mName stays null here when the payload has neither name
     * structure.
     */
    public BleData(long timestamp, String adress, byte[] rawData, int rssi) {
        super();
        mTimestamp = timestamp;
        mAdress = adress;
        mRawData = rawData;
        mRssi = rssi;
        mManufacturerSpecificData = new SparseArray<>();
        mServiceData = new HashMap<>();
        mServiceUUIDs = new ArrayList<>();
        parseRawData(mRawData);
    }

    private void parseRawData(byte[] rawData) {
        // Any exception, for example from a malformed payload or an empty Tx power structure, ends
        // parsing; fields filled up to that point are kept and the rest stay at their defaults.
        try {
            AdStructureList structureList = AdStructureParser.parse(rawData);
            // Complete (0x09) and shortened (0x08) local name
            AdStructure coLcNameList = AdStructureParser.findByType(structureList, 9);
            if (coLcNameList != null) {
                // Decodes with the platform default charset.
                mName = new String(coLcNameList.getData());
            } else {
                AdStructure shortCoLcNameList = AdStructureParser.findByType(structureList, 8);
                if (shortCoLcNameList != null) {
                    mName = new String(shortCoLcNameList.getData());
                }
            }

            // TxPowerLevel (0x0A)
            AdStructure txPowerLevelList = AdStructureParser.findByType(structureList, 10);
            if (txPowerLevelList != null) {
                // The byte is signed, so 0xF4 becomes -12.
                mTxPowerLevel = txPowerLevelList.getData()[0];
            }

            // Manufacturers (0xFF)
            List<AdStructure> manufacturerList = new AdStructureList();
            manufacturerList.addAll(AdStructureParser.filterByType(structureList, 255));
            for (AdStructure manufacturerDatas : manufacturerList) {
                byte[] manufacturerData = manufacturerDatas.getData().clone();
                // A structure with fewer than two bytes has no full id and is skipped; a later
                // structure with the same id replaces the earlier one.
                if (manufacturerData.length > 1) {
                    // Little endian 16 bit manufacturer id
                    int key = ((manufacturerData[0] & 0xFF) + ((manufacturerData[1] & 0xFF) << 8));
                    mManufacturerSpecificData.append(key, Arrays.copyOfRange(manufacturerData, 2, manufacturerData.length));
                }
            }

            // Service UUIDs: 16, 32 and 128 bit lists, complete then incomplete
            List<AdStructure> serviceUIDList = new AdStructureList();
            serviceUIDList.addAll(AdStructureParser.filterByType(structureList, 3));
            serviceUIDList.addAll(AdStructureParser.filterByType(structureList, 2));
            serviceUIDList.addAll(AdStructureParser.filterByType(structureList, 5));
            serviceUIDList.addAll(AdStructureParser.filterByType(structureList, 4));
            serviceUIDList.addAll(AdStructureParser.filterByType(structureList, 7));
            serviceUIDList.addAll(AdStructureParser.filterByType(structureList, 6));
            for (AdStructure serviceUUIDs : serviceUIDList) {
                // The UUID width comes from the AD type; the bytes are reversed because
                // advertisements carry UUIDs little-endian.
                byte[] int_uids = Arrays.copyOfRange(serviceUUIDs.getData(), 0, AdStructure.uuidLengthForType(serviceUUIDs.getType()));
                ByteUtils.reverse(int_uids);
                mServiceUUIDs.add(UuidCodec.fromBytes(int_uids));
            }

            // Service Data: 16, 32 and 128 bit uuids
            List<AdStructure> serviceData_two_list = new AdStructureList();

            serviceData_two_list.addAll(AdStructureParser.filterByType(structureList, 22));
            serviceData_two_list.addAll(AdStructureParser.filterByType(structureList, 32));
            serviceData_two_list.addAll(AdStructureParser.filterByType(structureList, 33));
            for (AdStructure serviceData_two : serviceData_two_list) {
                // Structures that carry only a UUID and no payload are dropped.
                if (serviceData_two.getLength() > AdStructure.uuidLengthForType(serviceData_two.getType())) {
                    // With a 2-byte UUID width, data AA FE 10 20 gives UUID bytes FE AA after
                    // reversal and the value 10 20; a repeated UUID replaces the earlier value.
                    byte[] uuidDat = Arrays.copyOfRange(serviceData_two.getData(), 0, AdStructure.uuidLengthForType(serviceData_two.getType()));
                    ByteUtils.reverse(uuidDat);
                    ParcelUuid uuid = UuidCodec.fromBytes(uuidDat);
                    mServiceData.put(uuid, Arrays.copyOfRange(serviceData_two.getData(), AdStructure.uuidLengthForType(serviceData_two.getType()), serviceData_two.getData().length));
                }
            }
        } catch (Exception ex) {
            Log.w("parseBleDataFromArray:", ex.toString());
        }
    }

    /**
     * Copies the platform's already-parsed fields, and the returned collections replace the empty
     * ones set by the constructor, so mServiceUUIDs may become null. getTxPowerLevel returns
     * Integer.MIN_VALUE when the advertisement has no Tx power field.
     */
    private void parseScanRecord(ScanRecord record) {
        try {
            mName = record.getDeviceName();
            mTxPowerLevel = record.getTxPowerLevel();
            mManufacturerSpecificData = record.getManufacturerSpecificData();
            mServiceData = record.getServiceData();
            mServiceUUIDs = record.getServiceUuids();
        } catch (Exception ex) {
            Log.w("parseBleDataFromRecord:", ex.toString());
        }
    }

}

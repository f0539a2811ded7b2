package com.telmeno.models;

import android.os.Parcel;
import android.os.ParcelUuid;

import com.telmeno.advertisement.ByteUtils;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.UuidCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Batch of advertisements serialized as total length (uint16), item count (uint16), then per item
 * an 8-byte timestamp, a field count, and fields of 1-byte type, 2-byte length and value.
 */
public class BleMeasurement extends Measurement {

    /* Number of added measurements, or the serialized length in bytes after toByteArray() */
    private int length;

    /* Vector containing the data received */
    private Vector<BleData> bleData;

    /* Timestamp of the latest added data */
    private long timestamp;
    
	public BleMeasurement() {
        reset();
	}

	/**
	 * Service data field type by uuid byte length: 4 gives 14, 16 gives 15, and 2 or any other
	 * length gives 6.
	 */
	public static int serviceDataKeyForUuidLength(int length) {
        switch (length) {
            case 4:

                return 14;
            case 16:

                return 15;
            case 2:
            default:

                return 6;
        }
    }

	public void addBleData(BleData data) {
		bleData.add(data);
        length++;
		// Follows the last added item, not the latest timestamp.
		timestamp = data.mTimestamp;
	}
	
	/**
	 * Must match the bytes toByteArray writes, which logs a warning on mismatch. Example: one item
	 * with a 17-char address and nothing else gives 4 + 8 + 6 + 1 + 2 + 17 = 38.
	 */
	public int computeLength() {

        // 2 bytes for length and 2 bytes for number
        int byte_length = 4;
        for (BleData data : bleData) {

            // 8 bytesfor timestamp
            byte_length += 8;

            // 1 byte for the field count, then the RSSI field: 1 byte for type, 2 bytes for length
            // and 2 bytes for the uint16 value
            byte_length += 1+1+2+2;

            // Add a field to store the mac adress
            if (data.mAdress != null) {
                // 1 bytefor field type (mac adress)
                byte_length += 1;
                // 2 bytes to store string length
                byte_length += 2;
                // One byte per char, matching writeBytes, which keeps only the low byte of each
                // char.
                byte_length += data.mAdress.length();
            }

            // Add a field to store device name, if not null nor empty
            if (data.mName != null && !data.mName.equalsIgnoreCase("")) {
                // 1 byte for field type
                byte_length += 1;
                // 2 bytes for name length, then as many bytes as the name length
                byte_length += 2 + data.mName.length();
            }

            // Loop on all service UUID to add their fields
            if (data.mServiceUUIDs != null) {
                for (ParcelUuid uuid : data.mServiceUUIDs) {
                    UuidCodec u = new UuidCodec(uuid);
                    int uuidLength = u.getLength();
                    if (uuidLength > 0) {
                        // 1 byte for field type
                        byte_length += 1;
                        // 2 bytes for uuid length, then as many bytes as the uuid length
                        byte_length += 2 + uuidLength;
                    }
                }
            }

            // Tx power level
            if (data.mTxPowerLevel != 0) {
                // 1 byte for field type
                byte_length += 1;
                // 2 bytes for data length, 1 byte (int8) for power level
                byte_length += 2 + 1;
            }

            // Add a field for each manufacturer data
            if (data.mManufacturerSpecificData != null) {
                for (int j = 0; j < data.mManufacturerSpecificData.size(); j++) {
                    byte[] dataManu = data.mManufacturerSpecificData.valueAt(j);
                    // 1 byte for field type
                    byte_length += 1;
                    // 2 bytes for field length: 2 bytes for ID + data length
                    byte_length += 2 + (dataManu.length + 2);
                }
            }

            // Add a field for each service data
            if (data.mServiceData != null && data.mServiceData.keySet() != null) {
                for (ParcelUuid uuid : data.mServiceData.keySet()) {
                    UuidCodec u = new UuidCodec(uuid);
                    int uuidLength = u.getLength();
                    int dataLength = data.mServiceData.get(uuid).length;
                    // 1 byte for field type
                    byte_length += 1;
                    // 2 bytes for field length, then the uuid and the data
                    byte_length += 2 + (uuidLength + dataLength);
                }
            }
        }
		return byte_length;
	}
	
	public Vector<BleData> getBleData() {
		return bleData;
	}
	
	public int getLength() {
		return length;
	}
	/**
	 * Counts items in the vector, unlike length, which toByteArray overwrites with the byte size.
	 */
	public int getNbMeas() {
        return this.bleData == null ? 0 : this.bleData.size();
    }
	
	public int getmLength() {
		return length;
	}
	
	public long getmTimeStamp() {
		return timestamp;
	}

    public void reset() {
        length = 0;
        timestamp = 0;
        bleData = new Vector<>();
    }

	public void setBleData(Vector<BleData> bleData) {
		this.bleData = bleData;
	}

	public void setmLength(int mLength) {
		// Keeps the low 16 bits as a signed value, e.g. 70000 becomes 4464.
		this.length = (short) mLength;
	}

	public void setmTimeStamp(long mTimeStamp) {
		this.timestamp = mTimeStamp;
	}

	@Override
	public byte[] toByteArray() {
		byte[] bytes;
		 int l = computeLength();
		 ByteArrayOutputStream baos = new ByteArrayOutputStream(l);
		 DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Both header values keep only their low 16 bits, so a total above 65535 wraps.
			dos.writeShort(l);
			dos.writeShort(getNbMeas());
			for (BleData data : bleData) {
				dos.writeLong(data.mTimestamp);

                // Count the fields of this point
                int currentNbDataField = 0;
                // At least one for the mac adress field
                if (data.mAdress != null) {
                    currentNbDataField++;
                }
                // Look if name is valid and add it if necessary
                if (data.mName != null && !data.mName.equalsIgnoreCase("")) {
                    currentNbDataField++;
                }
                // For uuid service fields
                if (data.mServiceUUIDs != null) {
                    currentNbDataField += data.mServiceUUIDs.size();
                }
                // For Tx power level
                if (data.mTxPowerLevel != 0) {
                    currentNbDataField++;
                }
                // For Service Data
                if (data.mServiceData != null) {
                    currentNbDataField += data.mServiceData.size();
                }
                // For Manufacturer data
                if (data.mManufacturerSpecificData != null) {
                    currentNbDataField += data.mManufacturerSpecificData.size();
                }

                // The +1 is the RSSI field, which is always written first.
                dos.writeByte(currentNbDataField + 1);  // RSSI + other fields.

                //RSSI
                dos.writeByte(1);  // type is constant, alway one byte
                dos.writeShort(2); // field length in bytes
                // Sent as magnitude, e.g. -67 becomes 67.
                dos.writeShort(Math.abs(data.mRssi));

                //MacAdress field if valid
                if (data.mAdress != null && !data.mAdress.equalsIgnoreCase("")) {
                    // BLE mac adress type is 0x09
                    dos.writeByte(9);
                    // Mac adress length
                    dos.writeShort(data.mAdress.length());
                    // Mac adress
                    dos.writeBytes(data.mAdress);
                }

                //Name field if valid
                if (data.mName != null && !data.mName.equalsIgnoreCase("")) {
                    // BLE name type is 0x02
                    dos.writeByte(2);
                    // Name length
                    dos.writeShort(data.mName.length());
                    // Name
                    dos.writeBytes(data.mName);
                }

                //service uids
                if (data.mServiceUUIDs != null) for (ParcelUuid uuid : data.mServiceUUIDs) {
                    UuidCodec u = new UuidCodec(uuid);
                    int uuid_length = u.getLength();
                    //BLE uuid type is 0x03
                    dos.writeByte(3);
                    // Uid length
                    dos.writeShort(uuid_length);
                    // UUID
                    dos.write(u.toBytes());
				}

                // Tx power (can't be 0)
                if (data.mTxPowerLevel != 0) {
                    // BLE Tx Power type is 0x04
                    dos.writeByte(4);
                    // power level is stored as int8, 1 byte
                    dos.writeShort(1);
                    // Keeps the low byte, e.g. -12 is written as 0xF4.
                    dos.writeByte((byte) data.mTxPowerLevel);
                }

                //manufacturer data
                for (int j = 0; data.mManufacturerSpecificData != null && j < data.mManufacturerSpecificData.size(); j++) {
                    byte[] manu_id_data;
                    //serialize custom key in 2 bytes
                    manu_id_data = ByteUtils.shortToBytes((short) data.mManufacturerSpecificData.keyAt(j));
                    byte[] data_manu = data.mManufacturerSpecificData.valueAt(j);
                    //swap for big endianness
                    ByteUtils.reverse(manu_id_data);
                    // BLE Manufacturer specific data type is 0x05
                    dos.writeByte(5);
                    // The length is 2 bytes for ID + the rest of the manu data within the block
                    dos.writeShort(manu_id_data.length + data_manu.length);
                    // First write the manu id
                    dos.write(manu_id_data);
                    // Then the data
                    dos.write(data_manu);
                }

				// service data
                if (data.mServiceData != null && data.mServiceData.keySet() != null) {
                    for (ParcelUuid uuid : data.mServiceData.keySet()) {
                        UuidCodec u = new UuidCodec(uuid);
                        int uuidLength = u.getLength();
                        int dataLength = data.mServiceData.get(uuid).length;
                        // Type according to the uuid length
                        dos.writeByte(serviceDataKeyForUuidLength(uuidLength));
                        // Length of uuid and data
                        dos.writeShort(uuidLength + dataLength);
                        // Write the uuid too
                        dos.write(u.toBytes());
                        // Data field
                        dos.write(data.mServiceData.get(uuid));
                    }
                }
			}
            if (dos.size() != l) {
                Log.alwaysWarn(getClass().getName(), " We only send " + dos.size() + "/" + l + " bytes, something's wrong!");
            }

            dos.flush();
			dos.close();
		} catch (IOException e) {
			// On failure this returns null, and length keeps its previous value.
			return null;
		}
		// From here on, length and getLength() report the serialized byte size, not the number of
		// added items.
		this.length = l;
		bytes = baos.toByteArray();
		return bytes;
	}

	@Override
	public String toHumanString() {
		return "BleMeasurement :: nbMEas " + getNbMeas();
	}

	/**
	 * Only timestamp, count, and per item address, mBabid and RSSI are written. Names, uuids and
	 * payloads are not parceled.
	 */
	public void writeToParcel(Parcel out, int flags) {

		out.writeLong(timestamp);

		out.writeInt(bleData.size());

		for (BleData data : bleData) {
			out.writeString(data.mAdress);
            out.writeInt(data.mBabid);
            out.writeInt(data.mRssi);
		}
	}

}

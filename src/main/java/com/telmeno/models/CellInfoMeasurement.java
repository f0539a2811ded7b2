/*
 * Collects cell readings taken from Android CellInfo objects and serialises them into one
 * big-endian binary payload. addCellInfos appends one CellMeasurement per entry. computeLength
 * predicts the payload size using the same optional-field tests that toByteArray applies.
 * toByteArray writes a 4-byte header, then one record per measurement. reset empties the shared
 * list, and serialising does not clear it, so readings pile up until reset is called.
 */
package com.telmeno.models;

import android.telephony.CellInfo;

import com.telmeno.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CellInfoMeasurement extends Measurement {

    /**
     * Accumulates readings across addCellInfos calls until reset is called.
     */
    private List <CellMeasurement> measurements = new ArrayList<>();

    public CellInfoMeasurement() {
        reset();
    }

    /**
     * Appends without clearing, so the result says whether the list holds anything at all. With
     * two earlier readings, an empty input still returns true. A null input leaves the list
     * unchanged and returns false.
     */
    public boolean addCellInfos(List<CellInfo> cellInfos){
        if(cellInfos == null)
            return false;

        for(int i = 0; i<cellInfos.size(); i++){
            measurements.add(new CellMeasurement(cellInfos.get(i)));
        }
        return measurements.size() > 0;
    }

    /**
     * Must match byte for byte what toByteArray writes, because the result is both the header's
     * length field and the value checked at the end of serialisation. Example: one LTE reading
     * with operator "20801" gives 4 + 36 + (3 + 3) + (3 + 5) = 54.
     */
    public int computeLength() {
        int res = 4; // payload length + # of meas
        for (CellMeasurement w : measurements) {
            // The fixed part of each record adds up to 36 bytes.
            res += 8 + 1 + 1 + 1 + 2 + 2 + 1 + 2 + 4 + 1 + 2 + 4 + 1 + 2 + 4 ; // timestamp + registered flag + number of chans + dbm (tag+len+2 bytes) + cid, psc, uarfcn (tag+len+4 bytes each)
            // Text fields count only when non-null and non-empty, the same test toByteArray uses.
            // Each costs a tag byte, a 2-byte length and one byte per character, since writeBytes
            // emits one byte per char.
            if (w.networkType != null && !w.networkType.equalsIgnoreCase(""))
                res += 1 + 2 + w.networkType.length();
            if (w.operator != null && !w.operator.equalsIgnoreCase(""))
                res += 1 + 2 + w.operator.length();
        }
        return res;
    }

    public int getNbMeas() {
        return (measurements == null ? 0 : measurements.size());
    }

    @Override
    public String toString() {
        // Logs one line per measurement as a side effect and returns an empty string, so the
        // readings show up only in the log.
        for (CellMeasurement cellMeasurement : measurements) {
            Log.alwaysWarn("CellInfoMeasurement", "CellInfo : [" + cellMeasurement.networkType + "] : " +
                    " id:" + cellMeasurement.cellId  + " psc:" + cellMeasurement.psc + " [" + cellMeasurement.signalDbm + "dbm]...Reigstred : " + cellMeasurement.registered);
        }
        return "";
    }

    public void reset() {

        if (measurements != null)
            measurements.clear();
    }

    @Override
    public byte[] toByteArray() {

        byte[] res = null;
        int expectedSize = computeLength();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(expectedSize);
        DataOutputStream data = new DataOutputStream(bos);
        try {

            // The length written here comes from computeLength and already includes these 4 header
            // bytes.
            data.writeShort(expectedSize); // total length
            data.writeShort(getNbMeas()); // number of measurements

            for (CellMeasurement cellMeasurement : measurements) {

                data.writeLong(cellMeasurement.timestampMillis); // "timestamp_ms", 64 bits

                data.writeByte(cellMeasurement.registered ? 1 : 0); // registered flag

                // Four channels are always written: signal, cell ID, PSC and UARFCN. Each
                // non-empty text field adds one, matching the optional blocks below.
                int numChans = 4;
                if (cellMeasurement.operator != null && !cellMeasurement.operator.equalsIgnoreCase("")) {
                    numChans++;
                }
                if (cellMeasurement.networkType != null && !cellMeasurement.networkType.equalsIgnoreCase("")) {
                    numChans++;
                }
                data.writeByte(numChans); // number of channels


                // RSSI
                data.writeByte(1); // tag 1
                data.writeShort(2); // length 2 bytes
                // Stores only the magnitude, so -85 dBm is sent as 85.
                data.writeShort (Math.abs(cellMeasurement.signalDbm)); // signalDbm

                // Cell ID
                data.writeByte(3); // tag 3
                data.writeShort(4); // length 4 bytes
                data.writeInt(cellMeasurement.cellId);


                // PSC
                data.writeByte(4); // tag 4
                data.writeShort(4); // length 4 bytes
                data.writeInt(cellMeasurement.psc);


                // UARFCN
                data.writeByte(5); // tag 5
                data.writeShort(4); // length 4 bytes
                data.writeInt(cellMeasurement.uarfcn);


                // network Type
                if(cellMeasurement.networkType != null && !cellMeasurement.networkType.equalsIgnoreCase("")){
                    data.writeByte(2); // tag 2
                    data.writeShort(cellMeasurement.networkType.length()); // network type size
                    data.writeBytes(cellMeasurement.networkType); // network type
                }

                // MCC-MNC
                if(cellMeasurement.operator != null && !cellMeasurement.operator.equalsIgnoreCase("")){
                    data.writeByte(6); // tag 6
                    data.writeShort(cellMeasurement.operator.length()); // operator size
                    data.writeBytes(cellMeasurement.operator); // operator
                }

            }

            // A mismatch means computeLength and this loop disagree; it is only logged, and the
            // bytes are still returned.
            if (data.size() != expectedSize) {
                Log.alwaysWarn("CellInfoMeasurement", " We only send " + data.size() + "/" + expectedSize + " bytes, something's wrong!");
            }

        } catch (IOException e) {
            // Any write failure yields null rather than a partial payload.
            return null;
        }
        res = bos.toByteArray();
        return res;
    }

    @Override
    public String toHumanString() {
        // This measurement has no human-readable form and returns null.
        return null;
    }
}

/*
 * Collects SensorSnapshot samples and serializes them into a big-endian binary record. The record
 * holds one flag byte, a 2-byte sample count, then a fixed 80 bytes per sample. The enable setters
 * affect only the flag byte and toHumanString. Every snapshot field is written whatever the flags
 * say.
 */
package com.telmeno.models;

import com.telmeno.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MemsMeasurement extends Measurement {

    private boolean mMagEnabled = false;
    private boolean mAccelEnabled = false;
    private boolean mGravEnabled = false;
    private boolean mGyroEnabled = false;
    private boolean mOrientationEnabled = false;

    /**
     * A Vector, so adds are synchronized individually. toByteArray iterates it without extra
     * locking.
     */
    private Vector<SensorSnapshot> measurements = new Vector<>();

    public MemsMeasurement() {
    }

    public void addMeasurement(SensorSnapshot s) {

        measurements.add(s);
        long currentTs = s.timestamp;
    }

    public void setAccelEnabled(boolean accelEnabled) {
        mAccelEnabled = accelEnabled;
    }

    public void setGravEnabled(boolean gravEnabled) {
        mGravEnabled = gravEnabled;
    }

    public void setGyroEnabled(boolean gyroEnabled) {
        mGyroEnabled = gyroEnabled;
    }

    public void setMagEnabled(boolean magEnabled) {
        mMagEnabled = magEnabled;
    }

    public void setOrientationEnabled(boolean orientationEnabled) {
        mOrientationEnabled = orientationEnabled;
    }

    public int getNbMeas() {
        return (measurements == null)?0:measurements.size();
    }

    @Override
    public byte[] toByteArray() {
        int iEstimatedSize = 0;

        // 1 byte  = sensor flags (bit set when the sensor is disabled)
        // 2 bytes = nb Measures
        // per measure : timestamp 8 bytes, accel., mag., gyroscope, gravity, linear accel. : 4 bytes x3 each (x10^7),
        // rotation : 2 bytes x3, pressure, light, temperature : 2 bytes each (x100)

        if (measurements == null) {
            iEstimatedSize = 0;
        } else {
            // Per sample: an 8-byte timestamp, 15 ints of 4 bytes (60) and 6 shorts of 2 bytes
            // (12), 80 in all. Ten samples give 800 + 3 = 803 bytes.
            iEstimatedSize = 80 * measurements.size(); // 80 bytes per measure
        }

        iEstimatedSize += 3; // 3 more bytes for first bytes (2 for nbSamples & 1 for sensor flags)

        ByteArrayOutputStream output = new ByteArrayOutputStream(iEstimatedSize);
        DataOutputStream data = new DataOutputStream(output);

        try {

            // A bit is set for each disabled sensor: bit 0 mag, 1 gravity, 2 accel, 3 orientation,
            // 4 gyro. With only accel and gyro enabled the byte is 1 + 2 + 8 = 11.
            int iIsGravityEnabled_Bool_t = ((!mMagEnabled) ? 1 : 0) + (((!mGravEnabled) ? 1 : 0) << 1) + (((!mAccelEnabled) ? 1 : 0) << 2)
                    + (((!mOrientationEnabled) ? 1 : 0) << 3) + (((!mGyroEnabled) ? 1 : 0) << 4);

            data.writeByte((byte)iIsGravityEnabled_Bool_t);
            // Only the low 16 bits of the count are written, so more than 65535 samples would be
            // misreported.
            data.writeShort(getNbMeas());

            for (SensorSnapshot s : measurements) {
                data.writeLong(s.timestamp);
                // Values are scaled by 10^7 and truncated toward zero, so 9.81 becomes 98100000.
                // Above about 214.7 the double-to-int cast saturates at Integer.MAX_VALUE.
                data.writeInt((int)(1e7*s.accelerometer[0]));
                data.writeInt((int)(1e7*s.accelerometer[1]));
                data.writeInt((int)(1e7*s.accelerometer[2]));
                data.writeInt((int)(1e7*s.magnetic[0]));
                data.writeInt((int)(1e7*s.magnetic[1]));
                data.writeInt((int)(1e7*s.magnetic[2]));
                data.writeInt((int)(1e7*s.gyroscope[0]));
                data.writeInt((int)(1e7*s.gyroscope[1]));
                data.writeInt((int)(1e7*s.gyroscope[2]));
                data.writeInt((int)(1e7*s.gravity[0]));
                data.writeInt((int)(1e7*s.gravity[1]));
                data.writeInt((int)(1e7*s.gravity[2]));
                data.writeInt((int)(1e7*s.linearAcceleration[0]));
                data.writeInt((int)(1e7*s.linearAcceleration[1]));
                data.writeInt((int)(1e7*s.linearAcceleration[2]));
                // Values are scaled by 100 and narrowed through int to short, so 1.2345 becomes
                // 123. Results outside the short range wrap.
                data.writeShort((short)(100.0*s.rotation[0]));
                data.writeShort((short)(100.0*s.rotation[1]));
                data.writeShort((short)(100.0*s.rotation[2]));
                data.writeShort((short)(100.0*s.pressure));
                data.writeShort((short)(100.0*s.light));
                data.writeShort((short)(100.0*s.temperature));
            }

            // DataOutputStream writes straight into the byte stream, so the size is already exact
            // here. A mismatch only logs a warning, and the bytes are still returned.
            if (output.size() != iEstimatedSize)
                Log.alwaysWarn(getClass().getName()," We only send "+output.size()+"/"+iEstimatedSize +" bytes, something's wrong!");


            data.flush();
            data.close();

        } catch (IOException e) {
            // Callers must handle null on a write failure.
            return null;
        }

        return output.toByteArray();
    }

    @Override
    public String toHumanString() {
        String string = "MemsMeasurement :: nbMEas "+getNbMeas()+" Accel "+mAccelEnabled+" Grav "+mGravEnabled+" Mag "+mMagEnabled+" Gyro "+mGyroEnabled;
        return string;
    }
}

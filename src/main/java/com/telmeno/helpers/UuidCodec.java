package com.telmeno.helpers;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Short form of a BLE UUID. A UUID built on the Bluetooth base UUID
 * 0000xxxx-0000-1000-8000-00805F9B34FB takes 2 bytes when its value fits 16 bits and 4 bytes
 * otherwise; any other UUID takes 16. Bytes are big-endian.
 */
public class UuidCodec {
    private static final long BASE_LSB = 0x800000805F9B34FBL;
    private static final long BASE_MSB_LOW = 0x1000L;

    private final UUID uuid;

    public UuidCodec(ParcelUuid uuid) {
        this.uuid = uuid.getUuid();
    }

    private boolean isBased() {
        return uuid.getLeastSignificantBits() == BASE_LSB
                && (uuid.getMostSignificantBits() & 0xFFFFFFFFL) == BASE_MSB_LOW;
    }

    public int getLength() {
        if (!isBased()) {
            return 16;
        }
        return (uuid.getMostSignificantBits() >>> 48) == 0 ? 2 : 4;
    }

    public byte[] toBytes() {
        int length = getLength();
        ByteBuffer buffer = ByteBuffer.allocate(length);
        if (length == 16) {
            buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        } else if (length == 4) {
            buffer.putInt((int) (uuid.getMostSignificantBits() >>> 32));
        } else {
            buffer.putShort((short) (uuid.getMostSignificantBits() >>> 32));
        }
        return buffer.array();
    }

    /**
     * Reads 2, 4 or 16 big-endian bytes.
     */
    public static ParcelUuid fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        if (bytes.length == 16) {
            return new ParcelUuid(new UUID(buffer.getLong(), buffer.getLong()));
        }
        long value = bytes.length == 4 ? buffer.getInt() & 0xFFFFFFFFL : buffer.getShort() & 0xFFFFL;
        return new ParcelUuid(new UUID((value << 32) | BASE_MSB_LOW, BASE_LSB));
    }
}

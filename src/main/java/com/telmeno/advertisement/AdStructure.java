package com.telmeno.advertisement;

/**
 * One AD structure of a BLE advertisement: its type and its data. The length is that of the data;
 * the length byte of the advertisement also counts the type byte.
 */
public class AdStructure {
    private final int length;
    private final int type;
    private final byte[] data;

    public AdStructure(byte length, int type, byte[] data) {
        this.length = (length & 0xFF) - 1;
        this.type = type;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * UUID size in bytes for the service UUID list types (0x02-0x07) and the service data types
     * (0x16, 0x20, 0x21); 0 for other types.
     */
    public static int uuidLengthForType(int type) {
        switch (type) {
            case 0x02:
            case 0x03:
            case 0x16:
                return 2;
            case 0x04:
            case 0x05:
            case 0x20:
                return 4;
            case 0x06:
            case 0x07:
            case 0x21:
                return 16;
            default:
                return 0;
        }
    }
}

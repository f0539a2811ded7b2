package com.telmeno.naosdk.fota;

import java.util.Arrays;

/**
 * Type of a beacon attribute, which fixes how many bytes are written to its characteristic.
 */
public enum AttributeType {
    UINT8(1), UINT16(2), UINT24(3), UINT32(4), INT8(1), STRING128(128);

    private final int size;

    AttributeType(int size) {
        this.size = size;
    }

    /**
     * The bytes written to the characteristic. A number keeps the low-order end of its big-endian
     * value, left-padded with zeros, so an empty value (a command such as "Reboot") writes zeros. A
     * STRING128 is written as it is, cut at 128 bytes.
     */
    public byte[] encode(byte[] value) {
        if (this == STRING128) {
            return Arrays.copyOf(value, Math.min(value.length, size));
        }
        byte[] out = new byte[size];
        int n = Math.min(size, value.length);
        System.arraycopy(value, value.length - n, out, size - n, n);
        return out;
    }
}

/*
 * Converts between primitives, strings and byte arrays, using ByteBuffer's default big-endian
 * order and UTF-8.
 */
package com.telmeno.advertisement;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ByteUtils {

    public static byte[] intToBytes(final int value) {
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        return buffer.array();
    }

    public static byte[] shortToBytes(final short value) {
        final ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(value);
        return buffer.array();
    }

    public static int toUnsignedInt(final byte bt) {
        // Masking drops sign extension, so byte -1 becomes 255.
        return bt & 0xFF;
    }

    public static int bytesToInt(final byte[] data) {
        // Reads only the first four bytes; a shorter array throws BufferUnderflowException.
        return ByteBuffer.wrap(data).getInt();
    }

    public static short bytesToShort(final byte[] data) {
        return ByteBuffer.wrap(data).getShort();
    }

    public static void reverse(final byte[] data){
        final int dataLength = data.length;
        byte temp;
        // Reverses in place in length/2 swaps, so with an odd length the middle element stays
        // where it is.
        for (int i=0;i<dataLength/2;i++){
            temp=data[i];
            data[i]=data[dataLength-1-i];
            data[dataLength-1-i]=temp; //swapping the elements
        }
    }

    public static byte[] stringToBytes(final String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String readString(final byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Unsigned value of the first four bytes, big-endian.
     */
    public static long readUint32(final byte[] data) {
        // Example: bytes FF FF FF FF read as int -1, and masking with a long gives 4294967295.
        return bytesToInt(data) & 0xFFFFFFFFL;
    }

    /**
     * Unsigned value of the first two bytes, big-endian.
     */
    public static int readUint16(final byte[] data) {
        // Example: bytes FF FF read as short -1, and the mask gives 65535.
        return bytesToShort(data) & 0xFFFF;
    }
}

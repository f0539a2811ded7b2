/*
 * STAND-IN for the location-stream client library (not served by any registry): the bytes of a
 * tag's MAC address as the stream carries them.
 */
package remote.common.bytes;

public class ByteSequence {

    private final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte byteAt(int i) {
        return bytes[i];
    }

    public int length() {
        return bytes.length;
    }
}

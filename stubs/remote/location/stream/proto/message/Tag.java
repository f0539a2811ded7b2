/* STAND-IN for the location-stream client library: the located tag. */
package remote.location.stream.proto.message;

import remote.common.bytes.ByteSequence;

public class Tag {

    private final ByteSequence macAddress;

    public Tag(ByteSequence macAddress) {
        this.macAddress = macAddress;
    }

    public ByteSequence getMacAddress() {
        return macAddress;
    }
}

/* STAND-IN for the location-stream client library: one report of the stream. */
package remote.location.stream.proto.message;

public class LocationReport {

    /** Seconds since the epoch. */
    private final long timestamp;
    private final TagLocation tagLocation;

    public LocationReport(long timestamp, TagLocation tagLocation) {
        this.timestamp = timestamp;
        this.tagLocation = tagLocation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasTagLocation() {
        return tagLocation != null;
    }

    public TagLocation getTagLocation() {
        return tagLocation;
    }
}

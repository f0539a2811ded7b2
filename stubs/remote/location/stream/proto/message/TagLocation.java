/* STAND-IN for the location-stream client library: where the server located a tag. */
package remote.location.stream.proto.message;

public class TagLocation {

    private final Tag tag;
    private final double latitude, longitude, altitude;
    private final int accuracy;

    public TagLocation(Tag tag, double latitude, double longitude, double altitude, int accuracy) {
        this.tag = tag;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public boolean hasTag() {
        return tag != null;
    }

    public Tag getTag() {
        return tag;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getAccuracy() {
        return accuracy;
    }
}

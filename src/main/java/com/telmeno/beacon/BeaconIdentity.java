/*
 * Parses an identity string of the form type@uuid:major:minor and derives a short display key and
 * a numeric ID from its parts. The short key is computed once in the constructor, while UUID,
 * major and minor are parsed again on each call. Equality and hashing follow the raw string.
 */
package com.telmeno.beacon;

public class BeaconIdentity {
    private String identity;
    private String shortKey;

    public BeaconIdentity(String i) {
        identity = i;
        buildShortKey();
    }

    private String getType() {
        return (identity != null) ? identity.split("@")[0] : "";
    }

    /**
     * Example: an iBeacon whose 32-character UUID starts ABCD and ends EF, with major 1 and minor
     * 2, gives "iB@ABCD...EF:1:2"; a UUID of any other length leaves only the prefix or an empty
     * key.
     */
    private void buildShortKey() {
        shortKey = "";
        if (isIBeacon())
            shortKey = "iB@";
        if (!getUuid().isEmpty() && getUuid().length() == 32) {
            shortKey = shortKey + getUuid().substring(0, 4) + "..." + getUuid().substring(30) + ":";
            shortKey = shortKey + getMajor() + ":" + getMinor();
        }
    }

    /***
     * The human readable string representation of the beacon identity.
     */
    public String getIdentity() {
        return identity;
    }

    public String getShortKey() {
        return shortKey;
    }

    /**
     * Joins hex digits and parses them in base 16. Example: UUID starting 1A2B, major 1, minor 2
     * gives "1a2b00010002". For the default UUID, "000000" is followed by the minor's high byte
     * and the major: major 5, minor 768 gives "000000030005". Any other UUID that is not 32
     * characters long returns null.
     */
    public Long getNumericId() {
        String n = "";
        if (identity != null && getUuid() != null && !getUuid().equals("504F4C45535441520000000000000010")
                && getUuid().length() == 32) {
            n = n + ((getUuid().substring(0, 31).equals("504F4C4553544152000000000000000") && getMajor() < 16) ? "0000" : getUuid().substring(0, 4));
            n = n + String.format("%04x", getMajor());
            n = n + String.format("%04x", getMinor());
        } else {
            if (!isDefaultUuid()) {
                return null;
            }
            n = n + "000000"; // 00 x3
            n = n + String.format("%02x", (getMinor() & 0xff00) >> 8);
            n = n + String.format("%04x", getMajor());
        }
        return Long.parseLong(n, 16);
    }

    public Integer getMajor() {
        return (getParts().length == 3) ? Integer.valueOf(getParts()[1]) : null;
    }

    public Integer getMinor() {
        return (getParts().length == 3) ? Integer.valueOf(getParts()[2]) : null;
    }

    @Override
    public boolean equals(Object i) {
        return (i != null && i instanceof BeaconIdentity && (identity == null ? ((BeaconIdentity) i).identity == null
                : ((BeaconIdentity) i).identity != null && ((BeaconIdentity) i).identity.contentEquals(identity)));
    }

    public String getUuid() {
        return (getParts().length == 3) ? getParts()[0].toUpperCase() : "";
    }

    /**
     * Splits the text after the first '@' on ':'; empty when identity is null, empty or has no
     * colon. Only exactly three parts yield a UUID, major and minor.
     */
    public String[] getParts() {
        String[] parts = new String[0];
        if (identity != null && !identity.isEmpty() && identity.contains(":"))
            parts = identity.split("@")[1].split(":");
        return parts;
    }

    @Override
    public int hashCode() {
        return (identity != null) ? identity.hashCode() : 0;
    }

    public boolean isDefaultUuid() {
        return (getUuid().equals("504F4C45535441520000000000000010"));
    }

    public boolean isIBeacon() {
        return (getType().equals("iBeacon") && getParts().length == 3 && getUuid().length() == 32);
    }
}

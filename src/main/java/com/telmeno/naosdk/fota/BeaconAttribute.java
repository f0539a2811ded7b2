package com.telmeno.naosdk.fota;

/**
 * One value to write to a beacon: the characteristic it goes to, its type and its raw bytes
 * (big-endian for numbers; empty for a command).
 */
public class BeaconAttribute {
    private final String name;
    private final String characteristicUuid;
    private final AttributeType type;
    private final byte[] value;

    public BeaconAttribute(String name, String characteristicUuid, AttributeType type, byte[] value) {
        this.name = name;
        this.characteristicUuid = characteristicUuid;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public AttributeType getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}

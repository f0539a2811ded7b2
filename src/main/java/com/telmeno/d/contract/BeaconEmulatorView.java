package com.telmeno.d.contract;

public interface BeaconEmulatorView {

    void setTxPower(int value);

    void setInterval(int value);

    void setUuid(String value);

    int getMode();

    void setBeaconData(int data, String value);

    void setMajor(int value);

    void setNamespace(String value);

    void setFlag(int index, boolean value);

    void applySettings(int prevSelection, SettingsView settings);

    void setMinor(int value);

    void setInstanceId(String value);

    void start();

}

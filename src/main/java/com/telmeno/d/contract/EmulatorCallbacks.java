package com.telmeno.d.contract;

public interface EmulatorCallbacks {

    void setHost(String host);

    void setPort(int port);

    void setEmulator(BeaconEmulatorView fragment);

    void startEmulation();

    void setBeaconId(String variant);

    void stopEmulation();

}

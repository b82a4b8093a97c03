package com.renrilin.advantage.discovery;

/**
 * A device on the LAN found by DiscoveryDevices: its address and the serial and model numbers
 * from its UPnP device description.
 */
public class DiscoveredDevice {

    private final String hostAddress;
    private final String serialNumber;
    private final String modelNumber;

    public DiscoveredDevice(String hostAddress, String serialNumber, String modelNumber) {
        this.hostAddress = hostAddress;
        this.serialNumber = serialNumber;
        this.modelNumber = modelNumber;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }
}

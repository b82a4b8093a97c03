package com.renrilin.advantage.model;

/**
 * A request for a system on the LAN: HTTP GET http://ipAddress:port/messageRequest?messageParameters.
 */
public class AirconSystem {

    /** The system's HTTP port; the property lets a run point it at another port. */
    public static final String DEFAULT_PORT = System.getProperty("advantage.systemPort", "80");

    public String name;
    public String ipAddress;
    public String macAddress;
    public String port = DEFAULT_PORT;
    public String messageRequest;
    public String messageParameters;
    public boolean retryMessageSend = true;
    public boolean scanningForDevice = false;

    public AirconSystem(String messageRequest, String messageParameters) {
        this.messageRequest = messageRequest;
        this.messageParameters = messageParameters;
    }

    /** A getSystemData probe of one address during a LAN scan, not retried. */
    public static AirconSystem dataHttpRequestScan(String ipAddress) {
        AirconSystem request = new AirconSystem("getSystemData", "");
        request.ipAddress = ipAddress;
        request.scanningForDevice = true;
        request.retryMessageSend = false;
        return request;
    }

    public void updateIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}

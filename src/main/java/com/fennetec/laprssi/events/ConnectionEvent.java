package com.fennetec.laprssi.events;

/**
 * Posted by the service when the link connects (1), fails to connect (2) or disconnects (3). A
 * connect event also carries the Bluetooth device or the TCP host it connected to.
 */
public class ConnectionEvent {
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTION_FAILED = 2;
    public static final int STATE_DISCONNECTED = 3;

    private int state;
    private int connectionType;
    private int btType;
    private String btName;
    private String btMacAddress;
    private String tcpHostAddress;
    private int tcpHostPort;

    /**
     * @param state          1 connected, 2 connection failed, 3 disconnected
     * @param connectionType 1 Bluetooth, 2 USB, 3 TCP
     */
    public ConnectionEvent(int state, int connectionType) {
        this.state = state;
        this.connectionType = connectionType;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnectionFailed() {
        return state == STATE_CONNECTION_FAILED;
    }

    public boolean isDisconnected() {
        return state == STATE_DISCONNECTED;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setBtDevice(int type, String name, String macAddress) {
        this.btType = type;
        this.btName = name;
        this.btMacAddress = macAddress;
    }

    public String getBtName() {
        return btName;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    public void setTcp(String hostAddress, int hostPort) {
        this.tcpHostAddress = hostAddress;
        this.tcpHostPort = hostPort;
    }

    public String getTcpHostAddress() {
        return tcpHostAddress;
    }

    public int getTcpHostPort() {
        return tcpHostPort;
    }
}

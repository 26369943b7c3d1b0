package com.fennetec.laprssi.events;

/**
 * Posted by the service after it has handled a device's MSP reply; the device model already holds
 * the new values.
 */
public class MspEvent {
    private int deviceId;
    private int code;

    public MspEvent(int deviceId, int code) {
        this.deviceId = deviceId;
        this.code = code;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getCode() {
        return code;
    }
}

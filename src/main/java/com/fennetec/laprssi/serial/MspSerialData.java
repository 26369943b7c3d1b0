/*
 * Adds a device id, command code, direction and unsupported flag to the byte payload of
 * SerialData, making one MSP message. The byte-array constructors chain so the payload is copied
 * into the list first and the fields are set afterwards. The code-only forms leave the payload
 * empty, ready for push calls before write. deviceID defaults to 0, the same value as
 * WILDCARD_DEVICE_ID.
 */
package com.fennetec.laprssi.serial;

public class MspSerialData extends SerialData {
    private int deviceID = 0;
    private int code;
    private int direction;
    private boolean unsupported;

    public MspSerialData(int code) {
        this.code = code;
    }

    public MspSerialData(byte[] payload) {
        super(payload);
    }

    public MspSerialData(int deviceID, int code) {
        this(code);
        this.deviceID = deviceID;
    }

    public MspSerialData(int code, byte[] payload) {
        this(payload);
        this.code = code;
    }

    public MspSerialData(int deviceID, int code, byte[] payload) {
        this(code, payload);
        this.deviceID = deviceID;
    }

    /**
     * The parser builds each checksum-valid frame with this constructor. direction holds
     * MESSAGE_IN or MESSAGE_OUT.
     */
    public MspSerialData(int deviceID, int code, int direction, boolean unsupported, byte[] payload) {
        this(deviceID, code, payload);
        this.direction = direction;
        this.unsupported = unsupported;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public int getCode() {
        return code;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isUnsupported() {
        return unsupported;
    }
}

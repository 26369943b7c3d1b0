/*
 * Serves as the base for framing protocols. Subclasses decode raw incoming bytes in read and push
 * the resulting SerialData objects to the listener; write turns SerialData into bytes. The
 * listener is a public field, and MspSerialProtocol.read skips delivery while it is null.
 */
package com.fennetec.laprssi.serial;

public abstract class SerialProtocol {
    public SerialProtocolDataListener serialProtocolDataListener;

    public SerialProtocol() {
    }

    public void setSerialProtocolDataListener(SerialProtocolDataListener serialProtocolDataListener) {
        this.serialProtocolDataListener = serialProtocolDataListener;
    }

    public abstract void read(byte[] dataBuffer);

    public abstract byte[] write(SerialData serialData);

    /**
     * Called once per decoded message, on whichever thread called read.
     */
    public interface SerialProtocolDataListener {
        void onProcessedData(SerialData data);
    }
}

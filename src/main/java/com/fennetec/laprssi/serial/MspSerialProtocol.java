/*
 * Encodes and decodes MSP frames: "$M", a direction byte, device id, payload length, code,
 * payload, then an XOR checksum. read runs a byte-by-byte state machine whose fields persist
 * between calls, so a frame split across buffers carries on in the next call. Each frame that
 * passes the checksum goes to the listener as MspSerialData. write builds one outgoing frame from
 * MspSerialData. Since one instance holds one parse state, bytes from separate streams fed into it
 * would mix.
 */
package com.fennetec.laprssi.serial;

import java.util.LinkedList;
import java.util.List;

public class MspSerialProtocol extends SerialProtocol {
    public static final int WILDCARD_DEVICE_ID = 0x00;

    public static final int MESSAGE_IN = 1;
    public static final int MESSAGE_OUT = 0;

    public static final int MSP_API_VERSION = 1;
    public static final int MSP_RESET = 5;
    public static final int MSP_STATUS = 4;
    public static final int MSP_RSSI_CALIBRATE = 6;
    public static final int MSP_START = 7;
    public static final int MSP_ACTIVATE = 8;
    public static final int MSP_DEACTIVATE = 9;
    public static final int MSP_RSSI = 40;
    public static final int MSP_CHANNEL = 20;
    public static final int MSP_SET_CHANNEL = 21;
    public static final int MSP_LAP = 30;
    public static final int MSP_LAP_MIN_TIME = 34;
    public static final int MSP_SET_LAP_MIN_TIME = 35;
    public static final int MSP_LAP_MAX = 37;
    public static final int MSP_SET_LAP_MAX = 38;
    public static final int MSP_RSSI_THRESHOLD = 42;
    public static final int MSP_SET_RSSI_THRESHOLD = 43;
    public static final int MSP_RSSI_FILTER = 44;
    public static final int MSP_SET_RSSI_FILTER = 45;

    public static final int MSP_DEVICE_ID = 10;
    public static final int MSP_SET_DEVICE_ID = 11;

    public static final int MSP_EEPROM_WRITE = 250;

    /**
     * States 0 to 7 are: sync '$', sync 'M', direction, device id, length, code, payload,
     * checksum.
     */
    private int state = 0;
    private int message_direction = MESSAGE_IN;
    private int device_id = WILDCARD_DEVICE_ID;
    private boolean unsupported = false;
    private int message_length_expected = 0;
    private int message_checksum = 0;
    private int code = 0;
    private byte[] message_buffer = null;
    private int message_length_received = 0;
    private boolean message_crc_success = false;

    public MspSerialProtocol() {
        super();
    }

    @Override
    public void read(byte[] dataBuffer) {
        for (int i = 0; i < dataBuffer.length; i++) {

            switch (state) {
                case 0: // sync char 1
                    if (dataBuffer[i] == 36) { // $
                        state++;
                    }
                    break;
                case 1: // sync char 2
                    if (dataBuffer[i] == 77) { // M
                        state++;
                    } else { // restart and try again
                        state = 0;
                    }
                    break;
                case 2: // direction (should be >)
                    unsupported = false;
                    // Any direction byte other than '>' leaves MESSAGE_OUT. '!' also sets
                    // unsupported, so such frames are reported with MESSAGE_OUT.
                    message_direction = MESSAGE_OUT;
                    if (dataBuffer[i] == 62 /* > */) {
                        message_direction = MESSAGE_IN;
                    } else if (dataBuffer[i] == 60 /* < */) {
                        message_direction = MESSAGE_OUT;
                    } else if (dataBuffer[i] == 33 /* ! */) {
                        unsupported = true;
                    }
                    state++;
                    break;
                case 3:
                    // Masking with 0xFF keeps ids 128 to 255 positive instead of sign-extended.
                    device_id = dataBuffer[i] & 0xFF;
                    state++;
                    break;
                case 4:
                    message_length_expected = dataBuffer[i] & 0xFF;
                    // The checksum starts from the length byte; direction and device id are not
                    // part of it.
                    message_checksum = dataBuffer[i] & 0xFF;
                    // The length comes from one unsigned byte, so it is 0 to 255; zero gives an
                    // empty array.
                    message_buffer = new byte[message_length_expected];
                    state++;
                    break;
                case 5:
                    code = dataBuffer[i] & 0xFF;
                    message_checksum ^= (dataBuffer[i] & 0xFF);
                    if (message_length_expected > 0) {
                        // process payload
                        state++;
                    } else {
                        // no payload
                        state += 2;
                    }
                    break;
                case 6:
                    // The index never overruns, because state advances as soon as the received
                    // count reaches the expected length. The count is reset only in state 7.
                    message_buffer[message_length_received] = dataBuffer[i];
                    message_checksum ^= (dataBuffer[i] & 0xFF);
                    message_length_received++;
                    if (message_length_received >= message_length_expected) {
                        state++;
                    }
                    break;
                case 7:
                    // Example: length 2, code 40, payload 1 and 3 gives 2^40=42, 42^1=43, 43^3=40,
                    // so a checksum byte of 40 accepts the frame. A mismatch drops the frame
                    // silently, and both cases return to state 0.
                    if (message_checksum == (dataBuffer[i] & 0xFF)) {
                        message_crc_success = true;
                        if (serialProtocolDataListener != null) {
                            serialProtocolDataListener.onProcessedData(
                                    new MspSerialData(device_id, code, message_direction, unsupported, message_buffer));
                        }
                    }
                    message_length_received = 0;
                    state = 0;
                    break;
            }
        }
    }

    @Override
    public byte[] write(SerialData serialData) {
        int deviceID = ((MspSerialData) serialData).getDeviceID();
        int code = ((MspSerialData) serialData).getCode();
        // A negative code produces no frame and returns null.
        if (code < 0) { // invalid code, abort
            return null;
        }
        List<Byte> packet = new LinkedList<>();
        packet.add((byte) 36);  // $
        packet.add((byte) 77);  // M
        // Outgoing frames always carry the '<' direction.
        packet.add((byte) 60);  // <
        packet.add((byte) deviceID);  // id
        List<Byte> payload = serialData.getPayload();
        // The size is masked to 8 bits, so a 256-byte payload is announced as length 0 while all
        // its bytes are still appended.
        int pl_size = ((payload != null) ? payload.size() : 0) & 0xFF;
        packet.add((byte)pl_size);  // payload size
        // Uses the same XOR as read, over the length, code and each payload byte.
        byte checksum = (byte) (pl_size);  // checksum
        packet.add((byte)(code & 0xFF));  // code
        checksum ^= (code & 0xFF);
        if (payload != null) {
            for (byte b : payload) {
                packet.add(b);
                checksum ^= (b & 0xFF);
            }
        }
        packet.add(checksum);

        byte[] output = new byte[packet.size()];
        int i = 0;
        for (byte b : packet) {
            output[i++] = b;
        }

        return output;
    }
}

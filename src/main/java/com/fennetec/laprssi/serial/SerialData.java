/*
 * Holds a payload as a byte list with a read cursor. Constructors copy a byte array into the list,
 * read8/16/32 consume bytes from cursor p onward, and the push methods append to the end. The
 * cursor only moves forward and is separate from pushes, so an instance is parsed once, in order.
 * Reading past the end throws IndexOutOfBoundsException.
 */
package com.fennetec.laprssi.serial;

import java.util.LinkedList;
import java.util.List;

public abstract class SerialData {
    protected List<Byte> payload;
    /**
     * Index of the next byte to read.
     */
    private int p;

    public SerialData() {
        p = 0;
        payload = new LinkedList<>();
    }

    /**
     * A null array throws NullPointerException in the for-each loop.
     */
    public SerialData(byte[] payload) {
        this();
        setPayload(payload);
    }

    private void setPayload(byte[] payload) {
        for (byte b : payload) {
            this.payload.add(b);
        }
    }

    public List<Byte> getPayload() {
        return payload;
    }

    public int read32() {
        // Reads little-endian: bytes 0x01 0x02 0x00 0x00 give 513.
        return ((payload.get(p++) & 0xFF) + ((payload.get(p++) & 0xFF) << 8) + ((payload.get(p++) & 0xFF) << 16) + ((payload.get(p++) & 0xFF) << 24));
    }

    public int read16() {
        return read16(true); // default is littleEndian
    }

    public int read16(boolean littleEndian) {
        if (littleEndian) {
            // The high byte is not masked, so it is sign-extended. 0x34 0x12 gives 4660, but 0x00
            // 0xFF gives -256.
            return ((payload.get(p++) & 0xFF) + (payload.get(p++) << 8));
        }

        // Big-endian order, with the same signed high byte.
        return ((payload.get(p++) << 8) + (payload.get(p++) & 0xFF));
    }

    public int read8() {
        return (payload.get(p++) & 0xFF);
    }

    public void push8(int data) {
        payload.add((byte) (data & 0xFF));
    }


    public void push16(int data) {
        push16(data, true); // default is littleEndian
    }

    public void push16(int data, boolean littleEndian) {
        if (littleEndian) {
            payload.add((byte) (data & 0xFF));
            // The byte cast keeps only bits 8 to 15, so higher bits of data are lost.
            payload.add((byte) (data >> 8));
        } else {
            payload.add((byte) (data >> 8));
            payload.add((byte) (data & 0xFF));
        }
    }

    /**
     * Little-endian: push8 adds the low byte, then bits 8 to 31 follow.
     */
    public void push32(int data) {
        push8(data);
        payload.add((byte) (data >> 8));
        payload.add((byte) (data >> 16));
        payload.add((byte) (data >> 24));
    }
}

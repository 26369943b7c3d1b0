/*
 * A plain mutable holder for one device's latest raw, minimum, maximum and filtered RSSI.
 */
package com.fennetec.laprssi.msp.models;

public class Rssi {
    public int rssi;
    public int rssiMin;
    public int rssiMax;
    public int rssiFilter;
}

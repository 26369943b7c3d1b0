/*
 * A plain mutable holder for a device's channel, RSSI threshold, minimum lap time and maximum lap
 * count.
 */
package com.fennetec.laprssi.msp.models;

public class Settings {
    public int channel;
    public int rssiThreshold;
    public int minimumLapTime;
    public int maximumLaps;
}

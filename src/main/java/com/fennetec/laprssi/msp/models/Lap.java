/*
 * Records one lap for a device: its number, time and the raw and filtered RSSI. equals and
 * hashCode compare the device by its id rather than by reference. So laps from two Device objects
 * with the same id and equal fields count as equal.
 */
package com.fennetec.laprssi.msp.models;

public class Lap {
    public Device device;
    public int number;
    public int time;
    public int rssi;
    public int rssiFilter;

    public Lap(Device device, int number, int time, int rssi, int rssiFilter) {
        this.device = device;

        this.number = number;
        this.time = time;
        this.rssi = rssi;
        this.rssiFilter = rssiFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Lap lap = (Lap) o;

        // Both laps need a non-null device, otherwise getId throws NullPointerException.
        return device.getId() == lap.device.getId() &&
                number == lap.number &&
                time == lap.time &&
                rssi == lap.rssi &&
                rssiFilter == lap.rssiFilter;

    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, using the 31 multiplier, so equal laps
        // get equal hashes.
        int result = device.getId();
        result = 31 * result + number;
        result = 31 * result + time;
        result = 31 * result + rssi;
        result = 31 * result + rssiFilter;
        return result;
    }
}

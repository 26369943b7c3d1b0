/*
 * Holds the mutable state of one timing device, identified by an integer id. This covers protocol
 * and API versions, device and timer status codes, the latest RSSI readings, settings, filter
 * parameters, pilot name and lap list. Both status setters mark statusInitialised, which lets
 * callers tell a reported status from the INACTIVE/WAITING defaults. The Rssi and Settings objects
 * are created once and updated in place, so references returned by getRssi and getSettings see
 * later changes.
 */
package com.fennetec.laprssi.msp.models;

import com.github.zafarkhaja.semver.Version;

import java.util.ArrayList;

public class Device {
    public static final int DEVICE_IDLE = 0;
    public static final int DEVICE_TIMING = 1;
    public static final int DEVICE_CALIBRATING = 2;
    public static final int DEVICE_INACTIVE = 3;

    public static final int TIMER_WAITING = 0;
    public static final int TIMER_START = 1;
    public static final int TIMER_STOP = 2;

    private int id;
    private String mspProtocolVersion;
    private Version apiVersion;
    /**
     * Stays false until either status setter runs, and never returns to false afterwards.
     */
    private boolean statusInitialised = false;
    /**
     * Starting as inactive keeps a new device out of isActive-based work, such as the RSSI chart,
     * until a status is set.
     */
    private int deviceStatus = DEVICE_INACTIVE;
    private int timerStatus = TIMER_WAITING;
    private Rssi rssi = new Rssi();
    private Settings settings = new Settings();
    private int rssiFilterQ;
    private int rssiFilterR;
    private String pilotName;
    private ArrayList<Lap> laps = new ArrayList<>();

    public Device(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getMspProtocolVersion() {
        return mspProtocolVersion;
    }

    public void setMspProtocolVersion(String version) {
        mspProtocolVersion = version;
    }

    public Version getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String version) {
        // Version.valueOf throws on a string that is not a semantic version, leaving the earlier
        // apiVersion in place.
        apiVersion = Version.valueOf(version);
    }

    public void setDeviceStatus(int deviceStatus) {
        statusInitialised = true;
        this.deviceStatus = deviceStatus;
    }

    public void setTimerStatus(int timerStatus) {
        statusInitialised = true;
        this.timerStatus = timerStatus;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public int getTimerStatus() {
        return timerStatus;
    }

    public boolean isStatusInitialised() {
        return statusInitialised;
    }

    /**
     * Every status except DEVICE_INACTIVE counts as active, including calibrating and idle.
     */
    public boolean isActive() {
        return (deviceStatus != DEVICE_INACTIVE);
    }

    public boolean isIdle() {
        return (deviceStatus == DEVICE_IDLE);
    }

    public boolean isCalibrating() {
        return (deviceStatus == DEVICE_CALIBRATING);
    }

    /**
     * The static form lets callers test a raw status code before storing it.
     */
    public static boolean isTiming(int deviceStatus) {
        return (deviceStatus == DEVICE_TIMING);
    }

    public boolean isTiming() {
        return isTiming(deviceStatus);
    }

    public boolean isTimerWaiting() {
        return (timerStatus == TIMER_WAITING);
    }

    public static boolean isTimerStart(int timerStatus) {
        return (timerStatus == TIMER_START);
    }

    public boolean isTimerStart() {
        return isTimerStart(timerStatus);
    }

    public boolean isTimerStop() {
        return (timerStatus == TIMER_STOP);
    }

    /**
     * Returns the live list, so callers that add or remove laps change this device directly.
     */
    public ArrayList<Lap> getLaps() {
        return laps;
    }

    /**
     * All four values are overwritten together on the shared Rssi object.
     */
    public void setRssi(int rssi, int rssiMin, int rssiMax, int rssiFilter) {
        this.rssi.rssi = rssi;
        this.rssi.rssiMin = rssiMin;
        this.rssi.rssiMax = rssiMax;
        this.rssi.rssiFilter = rssiFilter;
    }

    public Rssi getRssi() {
        return rssi;
    }

    public void setSettingChannel(int channel) {
        this.settings.channel = channel;
    }

    public void setSettingRssiThreshold(int rssiThreshold) {
        this.settings.rssiThreshold = rssiThreshold;
    }

    public void setSettingMinimumLapTime(int minimumLapTime) {
        this.settings.minimumLapTime = minimumLapTime;
    }

    public void setSettingMaximumLaps(int maximumLaps) {
        this.settings.maximumLaps = maximumLaps;
    }

    public Settings getSettings() {
        return this.settings;
    }

    public int getRssiFilterQ() {
        return rssiFilterQ;
    }

    public void setRssiFilterQ(int rssiFilterQ) {
        this.rssiFilterQ = rssiFilterQ;
    }

    public int getRssiFilterR() {
        return rssiFilterR;
    }

    public void setRssiFilterR(int rssiFilterR) {
        this.rssiFilterR = rssiFilterR;
    }

    public String getPilotName() {
        return pilotName;
    }

    public void setPilotName(String pilotName) {
        this.pilotName = pilotName;
    }

    /**
     * Prints only the two versions; id and statuses are left out.
     */
    @Override
    public String toString() {
        return "Device{" +
                "mspProtocolVersion='" + mspProtocolVersion + '\'' +
                ", apiVersion=" + apiVersion +
                '}';
    }
}

package com.fennetec.laprssi.events;

/**
 * Posted by the service when a device's status or timer status changes, with the values before
 * and after the change.
 */
public class StatusEvent {
    public final int deviceStatusBefore;
    public final int deviceStatusAfter;
    public final int timerStatusBefore;
    public final int timerStatusAfter;

    public StatusEvent(int deviceStatusBefore, int deviceStatusAfter, int timerStatusBefore, int timerStatusAfter) {
        this.deviceStatusBefore = deviceStatusBefore;
        this.deviceStatusAfter = deviceStatusAfter;
        this.timerStatusBefore = timerStatusBefore;
        this.timerStatusAfter = timerStatusAfter;
    }
}

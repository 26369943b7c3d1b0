package com.fennetec.laprssi.events;

import com.fennetec.laprssi.msp.models.Device;

/**
 * Posted when the user switches a device tile on or off; the service sends MSP 8 (activate) or
 * 9 (deactivate) to that device.
 */
public class DeviceActivateEvent {
    private Device device;
    private boolean active;

    public DeviceActivateEvent(Device device, boolean active) {
        this.device = device;
        this.active = active;
    }

    public Device getDevice() {
        return device;
    }

    public boolean isActive() {
        return active;
    }
}

/*
 * Stand-in for BluetoothState of the Bluetooth serial (SPP) library, which no reachable registry
 * serves: only the constant the app uses.
 */
package de.evlabex.bluetoothspp.library;

public class BluetoothState {
    /**
     * Intent extra holding the MAC address of the device to connect to
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}

/*
 * Tests Bluetooth on Robolectric's shadow adapter. bond() enables the adapter and bonds one
 * classic device named TIMER before each test. picker() taps the connect item and builds the
 * device list from the intent MainActivity started; choose() clicks a row and hands the picker's
 * result back to MainActivity. No network server runs here: the classic test moves bytes between
 * the app's RFCOMM socket and a TimingDeviceServer's process(), and the LE test does the same
 * through GATT writes and notifications. The other tests cover silent auto-connect failures and
 * Wi-Fi replacing a pending LE link.
 */
package com.fennetec.laprssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.fennetec.laprssi.serial.connection.BluetoothConnectionAdapter;

import de.evlabex.bluetoothspp.library.BluetoothState;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import timingdevice.TimingDeviceServer;

/**
 * Bluetooth jobs: picker, classic link through the SPP stand-in, auto-connect, failures, LE.
 */
public class BluetoothLinkTest extends AppTestBase {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String LE = "00:11:22:33:44:66";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice timer;

    @Before
    public void bond() {
        shadowOf(adapter).setEnabled(true);
        timer = adapter.getRemoteDevice(MAC);
        shadowOf(timer).setName("TIMER");
        shadowOf(timer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Bonded devices fill the list before any scan, so row 0 is TIMER; the LE test's scanned
        // device lands on row 1.
        shadowOf(adapter).setBondedDevices(Collections.singleton(timer));
    }

    /** Connect menu item, then the picker's row. */
    private Activity picker() {
        menu(R.id.action_timer_connect);
        // The picker is built from the intent MainActivity started for a result, as the system
        // would.
        return Robolectric.buildActivity(BluetoothDeviceListActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    private Intent choose(Activity picker, int row) {
        // Clicking a row finishes the picker with RESULT_OK and the chosen device in its result
        // intent.
        shadowOf((ListView) picker.findViewById(R.id.list_devices)).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The two activities are built separately, so the result is delivered to MainActivity
        // directly, with request code 384.
        activity.onActivityResult(384, Activity.RESULT_OK, result);
        return result;
    }

    /** The host hands out one socket for every RFCOMM request. */
    private BluetoothSocket socket() throws IOException {
        return timer.createRfcommSocketToServiceRecord(null);
    }

    @Test
    public void connectDiscoverDisconnectThenAutoConnect() throws Exception {
        startMain();
        choose(picker(), 0);
        // The SPP link opens on a background thread, so the looper is run until the service sees
        // it.
        waitFor(() -> service.isConnected());
        assertEquals(activity.getString(R.string.bluetooth_connected, "TIMER", MAC),
                ShadowToast.getTextOfLatestToast());

        // This is the same socket the app writes to, so its output sink holds the app's requests.
        ShadowBluetoothSocket socket = shadowOf(socket());
        // One simulated device; the server is never started, only its process() is used to answer
        // bytes.
        TimingDeviceServer ring = new TimingDeviceServer(0, 1);
        // Each round moves what the app wrote through the simulator and feeds the answer back,
        // until discovery finishes.
        waitFor(() -> {
            try {
                int n = socket.getOutputStreamSink().available();
                byte[] bytes = new byte[n];
                socket.getOutputStreamSink().read(bytes);
                socket.getInputStreamFeeder().write(ring.process(bytes));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return service.isDevicesInitialised();
        });
        // One device, matching the single device the simulator answers for.
        assertEquals(1, service.getDeviceCount());
        assertEquals("TIMER", app.getBluetoothDeviceName());

        // While connected, the connect item asks to disconnect; confirm() answers yes.
        menu(R.id.action_timer_connect);
        confirm();
        waitFor(() -> !service.isConnected());
        assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());

        // A new adapter connects by itself to the saved device.
        controller.pause().stop().destroy();
        // The old activity and service go down by hand; startMain() makes new ones, which after()
        // then tears down.
        service.onDestroy();
        // Clears the shadow device state left by the first connection so the second one starts
        // fresh.
        ShadowBluetoothDevice.reset();
        startMain();
        waitFor(() -> service.isConnected());
        // The new connection uses the saved MAC without the picker being opened.
        assertEquals(MAC, ((BluetoothConnectionAdapter) service.getConnection()).getBtMacAddress());
    }

    @Test
    public void onlyChosenConnectFailureIsReported() throws Exception {
        // A saved device makes startMain() try to connect on its own.
        app.saveBluetoothDevice("TIMER", MAC, 1);
        socket().close(); // every connect fails
        startMain();
        // The BluetoothSPP log shows the automatic attempt has run and failed.
        waitFor(() -> !ShadowLog.getLogsForTag("BluetoothSPP").isEmpty());
        idle();
        // A failed automatic attempt shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // A connect the user chose reports its failure with exactly one toast.
        choose(picker(), 0);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedLeDeviceConnectsOverGattAndRunsDiscovery() {
        startMain();
        Activity picker = picker();
        // The LE device is not bonded; it only reaches the list through the scan below.
        BluetoothDevice le = adapter.getRemoteDevice(LE);
        shadowOf(le).setName("LE");
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        picker.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        // Sends the broadcast discovery would send for a found device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, le));
        idle();
        // The bonded TIMER plus the scanned LE device.
        assertEquals(2, ((ListView) picker.findViewById(R.id.list_devices)).getCount());
        Intent result = choose(picker, 1);
        assertEquals(LE, result.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));

        // The device's serial characteristic (write, notify); each write is answered by a notification.
        waitFor(() -> !shadowOf(le).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(le).getBluetoothGatts().get(0);
        BluetoothGattService serial = new BluetoothGattService(uuid("ffe0"), 0);
        // Properties 0x18 are PROPERTY_WRITE 0x08 plus PROPERTY_NOTIFY 0x10; permissions 0x10 are
        // PERMISSION_WRITE.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid("ffe1"), 0x18, 0x10);
        // 2902 is the standard Client Characteristic Configuration descriptor, which notifications
        // are enabled through.
        ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0x10));
        serial.addCharacteristic(ch);
        // Makes service discovery on this GATT find the serial service and lets notification on
        // the characteristic be enabled.
        shadowOf(gatt).addDiscoverableService(serial);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        // A separate object with the same UUID carries each reply to the app's callback.
        BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(uuid("ffe1"), 0x18, 0x10);
        TimingDeviceServer ring = new TimingDeviceServer(0, 1);
        // One-element array so the lambda can remember the last write it answered.
        byte[][] written = {null};
        // Reports the GATT as connected, which starts the app's discovery and writes.
        shadowOf(le).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> {
            byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
            // Compares by reference, so each newly written array is answered once.
            if (bytes != written[0]) {
                written[0] = bytes;
                notification.setValue(ring.process(bytes));
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notification);
            }
            return service.isDevicesInitialised();
        });
        assertTrue(((BluetoothConnectionAdapter) service.getConnection()).isBluetoothLE());
        assertEquals(activity.getString(R.string.bluetooth_connected, "LE", LE),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getDeviceCount());
    }

    @Test
    public void pendingLeConnectionEndsWhenWifiReplacesBluetooth() {
        startMain();
        // Delivers a picker result directly; the extra value 2 equals
        // BluetoothDevice.DEVICE_TYPE_LE.
        activity.onActivityResult(384, Activity.RESULT_OK, new Intent()
                .putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, LE).putExtra(BluetoothDevice.EXTRA_DEVICE, 2));
        BluetoothDevice le = adapter.getRemoteDevice(LE);
        waitFor(() -> !shadowOf(le).getBluetoothGatts().isEmpty());
        // The activity picks up the new connection type when it resumes, hence the pause and
        // resume.
        app.saveConnectionType(3);
        controller.pause().resume();
        // Done once Wi-Fi is in use and the pending LE GATT has been closed.
        waitFor(() -> service.isConnectionTcp() && shadowOf(shadowOf(le).getBluetoothGatts().get(0)).isClosed());
    }

    /**
     * Expands a 16-bit ID on the Bluetooth base UUID, e.g. "2902" gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}

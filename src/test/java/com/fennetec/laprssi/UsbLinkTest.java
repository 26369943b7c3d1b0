/*
 * Runs the app's USB serial link against a TimingDeviceServer by replacing UsbDeviceConnection
 * with a Robolectric shadow whose bulk transfers pass bytes to and from the ring. attach()
 * registers a CDC-shaped UsbDevice with the shadow UsbManager, with or without permission. usb()
 * then picks the USB connection, starts the activity and taps connect. The static ring and
 * fromDevice queue are shared between test and shadow, so ring must be set before the app writes.
 */
package com.fennetec.laprssi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.serial.connection.UsbConnectionAdapter;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import timingdevice.TimingDeviceServer;

/**
 * USB link: a CDC serial device whose bulk endpoints carry the timing-device ring's bytes.
 */
@Config(shadows = UsbLinkTest.ShadowCdcConnection.class)
public class UsbLinkTest extends AppTestBase {
    /**
     * Static because Robolectric builds the shadow itself, and it has no other way to reach the
     * test's ring.
     */
    static TimingDeviceServer ring;
    /**
     * Each OUT transfer's answer waits here until an IN transfer takes it; a concurrent queue, so
     * the shadow may be called from any thread.
     */
    static final ConcurrentLinkedQueue<byte[]> fromDevice = new ConcurrentLinkedQueue<>();

    /** OUT transfers go to the ring; IN transfers return its answers. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowCdcConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // Only the first length bytes are the request; the ring's whole answer becomes the
                // next IN result.
                fromDevice.add(ring.process(Arrays.copyOf(buffer, length)));
                return length;
            }
            byte[] data = fromDevice.poll();
            if (data == null) {
                // With nothing to read, it waits 1 ms and returns -1, bulkTransfer's failure
                // value, so a polling reader does not spin.
                LockSupport.parkNanos(1_000_000);
                return -1;
            }
            // The answer is copied whole, so it must fit in the caller's buffer.
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        }
    }

    private void attach(boolean permission) {
        // A CDC port: control interface (interrupt endpoint) first, then data (bulk endpoints).
        UsbInterface control = new UsbInterface(0, 0, null, 2, 2, 1);
        control.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x82, 3, 8, 16) });
        UsbInterface data = new UsbInterface(1, 0, null, 10, 0, 0);
        // Bit 0x80 of an endpoint address marks IN: 0x81 is the IN endpoint and 0x01 the OUT one,
        // which the getDirection check in bulkTransfer relies on.
        data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new UsbInterface[] { control, data });
        UsbDevice device = new UsbDevice.Builder("usb1", 0x0483, 0x5740, 2, 0, 0, null, null, "1.0",
                new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides whether the app may open the device without asking.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
    }

    private void usb() {
        pref("serialConnectionType", "usb");
        // Set before startMain so the activity starts with USB chosen.
        app.saveConnectionType(2);
        startMain();
        menu(R.id.action_timer_connect);
    }

    @Test
    public void connectDiscoversDevicesAndDisconnectClearsTheLaps() {
        // The ring is never started; the shadow calls its process() directly.
        ring = new TimingDeviceServer(0, 1);
        attach(true);
        usb();
        // Checked without waiting, right after the connect tap.
        assertEquals(activity.getString(R.string.usb_connected), ShadowToast.getTextOfLatestToast());
        waitFor(() -> service.isDevicesInitialised() && service.getDeviceCount() == 1);

        menu(R.id.action_timer_start);
        waitFor(() -> ring.device(1).timerStatus == 1);
        // The minimum lap time is dropped once timing runs, so the single pass counts.
        ring.device(1).minimumLapTime = 0;
        ring.pass(1);
        Device device = service.getDeviceById(1);
        waitFor(() -> device.getLaps().size() == 1);

        menu(R.id.action_timer_connect);
        confirm();
        idle();
        assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        // Disconnecting clears the model's laps.
        assertEquals(0, device.getLaps().size());
    }

    @Test
    public void noDeviceOrRefusedPermissionFailsTheConnect() {
        // No device is attached yet, so the connect fails.
        usb();
        assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());

        attach(false);
        ShadowToast.reset();
        menu(R.id.action_timer_connect);
        // The broadcast answers the app's permission request with a refusal, as the system dialog
        // would.
        app.sendBroadcast(new Intent(UsbConnectionAdapter.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
    }
}

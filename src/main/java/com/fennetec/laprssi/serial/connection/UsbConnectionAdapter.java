package com.fennetec.laprssi.serial.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;

import timber.log.Timber;

/**
 * Serial link over a USB CDC serial port (USB host mode): the attached device's bulk endpoints,
 * 115200 8N1.
 */
public class UsbConnectionAdapter extends ConnectionAdapter {
    public static final String TAG = UsbConnectionAdapter.class.getSimpleName();
    /**
     * Action of the broadcast that answers the permission request
     */
    public static final String ACTION_USB_PERMISSION = "com.fennetec.laprssi.ACTION_USB_PERMISSION";

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private Thread readThread;
    private volatile boolean reading;
    private Handler handler = new Handler(Looper.getMainLooper());

    public UsbConnectionAdapter(Context context, ConnectionAdapterListener listener) {
        super(context, listener);

        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Not exported: the permission answer comes through this app's own pending intent, and
        // the detach broadcast is a system broadcast, delivered either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Takes the first attached device. Without permission it is asked for first, and the device is
     * opened when the answer arrives.
     */
    @Override
    public void connect() {
        Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
        if (!devices.hasNext()) {
            Timber.i("No USB device attached");
            getListener().onConnectFailed();
            return;
        }
        usbDevice = devices.next();
        if (usbManager.hasPermission(usbDevice)) {
            open();
        } else {
            // Mutable, so that UsbManager can add the answer to the intent.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    /**
     * Opens the device, claims the interface holding a bulk IN and a bulk OUT endpoint, sets the
     * line coding and starts reading.
     */
    private void open() {
        usbConnection = usbManager.openDevice(usbDevice);
        usbInterface = null;
        for (int i = 0; i < usbDevice.getInterfaceCount() && usbInterface == null; i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            endpointIn = null;
            endpointOut = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointIn = endpoint;
                    } else {
                        endpointOut = endpoint;
                    }
                }
            }
            if (endpointIn != null && endpointOut != null) {
                usbInterface = candidate;
            }
        }
        if (usbConnection == null || usbInterface == null || !usbConnection.claimInterface(usbInterface, true)) {
            Timber.i("Opening USB device " + usbDevice.getDeviceName() + " failed");
            if (usbConnection != null) {
                usbConnection.close();
                usbConnection = null;
            }
            getListener().onConnectFailed();
            return;
        }

        // CDC requests go to the communication interface, interface 0. SET_LINE_CODING: 115200
        // baud (little-endian), 1 stop bit, no parity, 8 data bits; SET_CONTROL_LINE_STATE: DTR
        // and RTS on, without which some ports send nothing.
        byte[] lineCoding = { 0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8 };
        usbConnection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 1000);
        usbConnection.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 1000);

        reading = true;
        final UsbDeviceConnection connection = usbConnection;
        final UsbEndpoint in = endpointIn;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[in.getMaxPacketSize()];
                while (reading) {
                    // The timeout lets the loop see the stop flag; it returns a negative length.
                    int length = connection.bulkTransfer(in, buffer, buffer.length, 100);
                    if (length > 0) {
                        final byte[] data = Arrays.copyOf(buffer, length);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getListener().onReceivedData(data);
                            }
                        });
                    }
                }
            }
        }, TAG);
        readThread.start();

        Timber.i("Connected to USB device " + usbDevice.getDeviceName());
        getListener().onConnect();
    }

    /**
     * Waits for the reader to stop before releasing and closing the device.
     */
    @Override
    public void disconnect() {
        if (usbConnection != null) {
            reading = false;
            try {
                readThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
            Timber.i("Disconnected from USB device " + usbDevice.getDeviceName());
        }
        getListener().onDisconnect();
    }

    @Override
    public void write(byte[] data) {
        usbConnection.bulkTransfer(endpointOut, data, data.length, 1000);
    }

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(usbReceiver);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open();
                } else {
                    Timber.i("USB permission refused");
                    getListener().onConnectFailed();
                }
            } else if (usbConnection != null && usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                // Detached: only the open device ends the connection.
                disconnect();
            }
        }
    };
}

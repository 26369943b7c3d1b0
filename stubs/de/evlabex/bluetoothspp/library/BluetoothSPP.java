/*
 * Stand-in for BluetoothSPP of the Bluetooth serial (SPP) library, which no reachable registry
 * serves: only the members the app calls, working on Android's Bluetooth API. One worker thread
 * connects an RFCOMM socket with the serial port profile UUID and then reads it; every listener is
 * called on the main thread.
 */
package de.evlabex.bluetoothspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class BluetoothSPP {
    private static final String TAG = BluetoothSPP.class.getSimpleName();
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    public interface AutoConnectionListener {
        void onNewConnection(String name, String address);
        void onAutoConnectionStarted();
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, int length);
    }

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothConnectionListener connectionListener;
    private AutoConnectionListener autoConnectionListener;
    private OnDataReceivedListener dataListener;
    /**
     * Brings the worker's events to the main thread; created by setupService.
     */
    private Handler handler;
    /**
     * Events are delivered only between startService and stopService.
     */
    private volatile boolean started;
    private boolean autoConnecting;
    /**
     * The open socket; whoever takes it out (disconnect or the worker at the end of the stream)
     * closes it and reports the disconnection, so it is reported once.
     */
    private final AtomicReference<BluetoothSocket> socket = new AtomicReference<>();

    public BluetoothSPP(Context context) {
        this.context = context;
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    public void enable() {
        adapter.enable();
    }

    public void setupService() {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Starts delivering events. The flag marks a peer that is another Android device; the app
     * passes false, a serial device, the only kind this stand-in connects to.
     */
    public void startService(boolean isAndroid) {
        started = true;
    }

    /**
     * Closes the connection; no event is delivered afterwards.
     */
    public void stopService() {
        disconnect();
        started = false;
    }

    public boolean isServiceAvailable() {
        return handler != null;
    }

    public boolean isAutoConnecting() {
        return autoConnecting;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setAutoConnectionListener(AutoConnectionListener listener) {
        autoConnectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    /**
     * Connects to the device whose address is in BluetoothState.EXTRA_DEVICE_ADDRESS.
     */
    public void connect(Intent data) {
        connect(adapter.getRemoteDevice(data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS)));
    }

    /**
     * Connects to the bonded device of that name, if there is one. A failure while auto-connecting
     * is reported with isAutoConnecting still true.
     */
    public void autoConnect(String name) {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (name.equals(device.getName())) {
                autoConnecting = true;
                autoConnectionListener.onAutoConnectionStarted();
                connect(device);
                return;
            }
        }
    }

    public void send(byte[] data) {
        BluetoothSocket s = socket.get();
        if (s != null) {
            try {
                s.getOutputStream().write(data);
            } catch (IOException e) {
                Log.w(TAG, "Send failed: " + e);
            }
        }
    }

    public void disconnect() {
        BluetoothSocket s = socket.getAndSet(null);
        if (s != null) {
            close(s);
            post(() -> connectionListener.onDeviceDisconnected());
        }
    }

    private void connect(BluetoothDevice device) {
        disconnect();
        new Thread(() -> run(device), TAG).start();
    }

    /**
     * Worker: connects, reports, then reads until the stream ends.
     */
    private void run(BluetoothDevice device) {
        BluetoothSocket s;
        try {
            adapter.cancelDiscovery();
            s = device.createRfcommSocketToServiceRecord(UUID_SPP);
            s.connect();
        } catch (IOException e) {
            Log.w(TAG, "Connection to " + device.getAddress() + " failed: " + e);
            post(() -> {
                connectionListener.onDeviceConnectionFailed();
                autoConnecting = false;
            });
            return;
        }
        socket.set(s);
        String name = device.getName();
        String address = device.getAddress();
        post(() -> {
            if (autoConnecting) {
                autoConnectionListener.onNewConnection(name, address);
            }
            autoConnecting = false;
            connectionListener.onDeviceConnected(name, address);
        });
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int length;
            while ((length = in.read(buffer)) >= 0) {
                byte[] data = Arrays.copyOf(buffer, length);
                post(() -> dataListener.onDataReceived(data, data.length));
            }
        } catch (IOException e) {
            Log.d(TAG, "Connection ended: " + e);
        }
        if (socket.compareAndSet(s, null)) {
            close(s);
            post(() -> connectionListener.onDeviceDisconnected());
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            Log.w(TAG, "Close failed: " + e);
        }
    }

    /**
     * Runs r on the main thread unless the service is stopped by then.
     */
    private void post(Runnable r) {
        handler.post(() -> {
            if (started) {
                r.run();
            }
        });
    }
}

package com.fennetec.laprssi.serial.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import timber.log.Timber;

/**
 * One TCP connection. Connecting and writing run on a worker thread, reading on a thread of its
 * own; every callback is posted to the main thread.
 */
public class TcpClient {

    public static final String TAG = TcpClient.class.getSimpleName();

    public interface TcpConnectionListener {
        void onConnected(String hostName, String hostAddress, Socket socket);
        void onDataReceived(byte[] data, String hostIp);
        void onDisconnected();
    }

    public interface ConnectionCallback {
        void onConnected(String hostName, String hostIp);
        void onConnectionFailed(String hostIp, Exception e);
    }

    public interface SendCallback {
        void onSuccess(byte[] data, String ipAddress);
        void onFailed(byte[] data, String ipAddress, Exception e);
    }

    private final TcpConnectionListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread worker;
    private Handler io;
    private volatile Socket socket;
    private String hostIp;

    public TcpClient(TcpConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the worker thread, unless it runs already.
     */
    public void start() {
        if (worker == null) {
            worker = new HandlerThread(TAG);
            worker.start();
            io = new Handler(worker.getLooper());
        }
    }

    /**
     * Ends the worker; work still queued or handed over later is dropped.
     */
    public void stop() {
        if (worker != null) {
            worker.quit();
            worker = null;
        }
    }

    /**
     * A connection is reported once: through the callback when one is given, else through the
     * listener.
     */
    public void connect(final String host, final int port, final ConnectionCallback callback) {
        io.post(() -> {
            final Socket s;
            try {
                s = new Socket(host, port);
            } catch (IOException e) {
                Timber.w(e, "Connection to %s:%d failed", host, port);
                if (callback != null) {
                    main.post(() -> callback.onConnectionFailed(host, e));
                }
                return;
            }
            socket = s;
            hostIp = s.getInetAddress().getHostAddress();
            final String hostName = s.getInetAddress().getHostName();
            main.post(() -> {
                if (callback != null) {
                    callback.onConnected(hostName, hostIp);
                } else {
                    listener.onConnected(hostName, hostIp, s);
                }
            });
            new Thread(() -> read(s), TAG + " reader").start();
        });
    }

    /**
     * Reads until the socket ends or is closed, then reports the disconnect.
     */
    private void read(Socket s) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                final byte[] data = Arrays.copyOf(buffer, n);
                main.post(() -> listener.onDataReceived(data, hostIp));
            }
        } catch (IOException e) {
            Timber.d("Socket closed: %s", e.getMessage());
        }
        close(s);
        main.post(listener::onDisconnected);
    }

    public void send(final byte[] data, final SendCallback callback) {
        io.post(() -> {
            try {
                socket.getOutputStream().write(data);
                main.post(() -> callback.onSuccess(data, hostIp));
            } catch (Exception e) {
                main.post(() -> callback.onFailed(data, hostIp, e));
            }
        });
    }

    /**
     * Closes the socket; the reader then reports the disconnect.
     */
    public void disconnect() {
        close(socket);
        socket = null;
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Timber.w(e, "Closing the socket failed");
            }
        }
    }
}

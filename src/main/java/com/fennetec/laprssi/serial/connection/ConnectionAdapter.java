/*
 * Base for connection back ends: keeps the context, the listener that receives connection events
 * and bytes, and the application object taken from the context, while subclasses implement
 * connect, disconnect, write and onDestroy.
 */
package com.fennetec.laprssi.serial.connection;

import android.content.Context;

import com.fennetec.laprssi.PidFlightLapApplication;

public abstract class ConnectionAdapter {
    private Context context;
    private ConnectionAdapterListener listener;
    private PidFlightLapApplication application;

    /**
     * Callbacks subclasses use to report link state and received bytes.
     */
    public interface ConnectionAdapterListener {
        void onConnect();
        void onConnectFailed();
        void onDisconnect();
        void onReceivedData(byte[] data);
    }

    public ConnectionAdapter(Context context, ConnectionAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // The application context must be a PidFlightLapApplication, or this cast throws
        // ClassCastException.
        application = (PidFlightLapApplication) context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public PidFlightLapApplication getApplication() {
        return application;
    }

    public ConnectionAdapterListener getListener() {
        return listener;
    }

    public abstract void connect();
    public abstract void disconnect();
    public abstract void write(byte[] data);
    public abstract void onDestroy();
}

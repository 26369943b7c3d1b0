/*
 * Bridges the app's connection interface to either a classic serial-profile Bluetooth link or a
 * Bluetooth low-energy link, choosing by a device type of 1 (classic) or 2 (low energy). Setup is
 * driven by ACTION_BLUETOOTH broadcasts built with createIntent: the receiver reads the device
 * type, request code and result code, then starts a classic or low-energy connection. Both paths
 * report connect, disconnect and incoming bytes to the base class listener, and write and
 * disconnect dispatch on the same device type. The receiver registered in the constructor is
 * released in onDestroy.
 */
package com.fennetec.laprssi.serial.connection;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fennetec.laprssi.R;
import com.fennetec.laprssi.util.Util;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import de.evlabex.bluetoothspp.library.BluetoothSPP;
import de.evlabex.bluetoothspp.library.BluetoothState;

import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class BluetoothConnectionAdapter extends ConnectionAdapter {
    public static final String TAG = BluetoothConnectionAdapter.class.getSimpleName();
    /**
     * Action for Bluetooth broadcasts
     */
    public static final String ACTION_BLUETOOTH = "com.fennetec.laprssi.ACTION_BLUETOOTH";
    /**
     * Request code
     */
    public static final String EXTRA_REQUEST_CODE = "com.fennetec.laprssi.EXTRA_REQUEST_CODE";
    /**
     * Result code
     */
    public static final String EXTRA_RESULT_CODE = "com.fennetec.laprssi.EXTRA_RESULT_CODE";

    private BluetoothSPP bt;
    private int btDeviceType;
    private String btDeviceName;
    private String btMacAddress;
    private RxBleClient btLeClient;
    private RxBleDevice btLeDevice;
    private Observable<RxBleConnection> btLeConnectionObservable;
    /**
     * Characteristic used both for low-energy writes and for incoming notifications.
     */
    private UUID btLeSerialCharacteristicUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Emitting on this subject completes the shared low-energy connection through takeUntil in
     * initBluetoothLE.
     */
    private PublishSubject<Void> btLeDisconnectTriggerSubject = PublishSubject.create();

    public BluetoothConnectionAdapter(Context context, ConnectionAdapterListener listener) {
        super(context, listener);

        bt = new BluetoothSPP(getContext());

        // On an emulator or without an adapter nothing starts; if Bluetooth is off it is only
        // enabled, and classic setup plus auto-connect to the stored device name happen only when
        // it is already on and the stored type is 1.
        if (!Util.isEmulator() && bt.isBluetoothAvailable()) {
            if (!bt.isBluetoothEnabled()) {
                bt.enable();
            } else if (getApplication().getBluetoothDeviceType() == 1) {
                initBluetoothClassic();

                if (getApplication().getBluetoothDeviceName() != null) {
                    bt.autoConnect(getApplication().getBluetoothDeviceName());
                }
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BLUETOOTH);
        // From Android 13 a receiver must declare whether it is exported; not exporting it limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(btReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(btReceiver, filter);
        }
    }

    /**
     * Connections are started from btReceiver, not from here.
     */
    @Override
    public void connect() {
        // Intentionally empty
    }

    @Override
    public void disconnect() {
        // With device type 0, before any broadcast or connection, neither branch runs and nothing
        // happens.
        if (isBluetoothClassic()) {
            bt.disconnect();
        } else if (isBluetoothLE()) {
            // takeUntil completes the shared connection observable on this emission, which ends
            // the low-energy link.
            btLeDisconnectTriggerSubject.onNext(null);
        }
    }

    @Override
    public void write(byte[] data) {
        if (isBluetoothClassic()) {
            bt.send(data);
        } else if (isBluetoothLE()) {
            // Each write subscribes to the shared observable, so ConnectionSharingAdapter reuses
            // the open connection; write results and errors are dropped.
            btLeConnectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(btLeSerialCharacteristicUUID, data))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            bytes -> {
                            },
                            throwable -> {
                            }
                    );
        }
    }

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(btReceiver);
        bt.stopService();
        // Ends a low-energy connection, connected or still connecting, with its subscriptions.
        btLeDisconnectTriggerSubject.onNext(null);
    }

    /**
     * Wires the connection, auto-connect and data listeners, then starts the serial service if it
     * is not running; used by the constructor when the stored type is 1 and by
     * initBluetoothClassic(Intent).
     */
    private void initBluetoothClassic() {
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                // Setting the type here makes write and disconnect take the classic path.
                btDeviceType = 1;
                btDeviceName = name;
                btMacAddress = address;
                getListener().onConnect();
            }

            @Override
            public void onDeviceDisconnected() {
                getListener().onDisconnect();
            }

            @Override
            public void onDeviceConnectionFailed() {
                // Failures during auto-connect retries are not reported; only failures outside
                // auto-connecting reach the listener.
                if (!bt.isAutoConnecting())
                    getListener().onConnectFailed();
            }
        });

        bt.setAutoConnectionListener(new BluetoothSPP.AutoConnectionListener() {
            @Override
            public void onNewConnection(String name, String address) {
            }

            @Override
            public void onAutoConnectionStarted() {
            }
        });

        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, int length) {
                // Copies only the first length bytes, e.g. length 5 gives a 5-byte message even if
                // data is longer.
                byte[] message = new byte[length];
                for (int i = 0; i < message.length; i++) {
                    message[i] = data[i];
                }
                getListener().onReceivedData(message);
            }
        });

        // Started once; an already available service is left as is.
        if (!bt.isServiceAvailable()) {
            bt.setupService();
            bt.startService(false);
        }
    }

    /**
     * Connects to the device chosen in the intent's extras after the listeners are in place.
     */
    private void initBluetoothClassic(Intent data) {
        initBluetoothClassic();
        bt.connect(data);
    }

    /**
     * Reads the MAC address from the extras, tracks state changes to fill the device fields and
     * notify the listener, then builds a shared connection ended by the trigger subject and
     * forwards notifications from the serial characteristic.
     */
    private void initBluetoothLE(Intent data) {
        String macAddress = data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS);
        btLeClient = RxBleClient.create(getContext());
        btLeDevice = btLeClient.getBleDevice(macAddress);
        btLeDevice.observeConnectionStateChanges()
                .subscribe(
                        connectionState -> {
                            if (connectionState.equals(RxBleConnection.RxBleConnectionState.CONNECTED)) {
                                btDeviceType = 2;
                                btDeviceName = btLeDevice.getName();
                                btMacAddress = btLeDevice.getMacAddress();
                                getListener().onConnect();
                            } else if (connectionState.equals(RxBleConnection.RxBleConnectionState.DISCONNECTED)) {
                                getListener().onDisconnect();
                            }
                        },
                        throwable -> {
                        }
                );

        // Sharing lets the notification subscription and every write use one connection; when the
        // last subscriber leaves, disconnect is called.
        btLeConnectionObservable = btLeDevice.establishConnection(getContext(), false)
                .takeUntil(btLeDisconnectTriggerSubject)
                .doOnUnsubscribe(this::disconnect)
                .compose(new ConnectionSharingAdapter());

        btLeConnectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(btLeSerialCharacteristicUUID))
                .flatMap(notificationObservable -> notificationObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bytes -> getListener().onReceivedData(bytes),
                        throwable -> {
                            // A notification error is reported as a disconnect.
                            Log.d(TAG, "Bluetooth notification error: " + throwable);
                            getListener().onDisconnect();
                        }
                );
    }

    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (data.getAction().equals(ACTION_BLUETOOTH)) {
                // Overwrites the current type; a missing extra gives 0, which matches neither
                // branch below, so the broadcast is ignored.
                btDeviceType = data.getIntExtra(BluetoothDevice.EXTRA_DEVICE, 0);
                int requestCode = data.getIntExtra(EXTRA_REQUEST_CODE, -1);
                int resultCode = data.getIntExtra(EXTRA_RESULT_CODE, -1);

                if (isBluetoothClassic()) {
                    // Code 384 with RESULT_OK connects to the device in the extras; code 385 with
                    // RESULT_OK sets up the service, otherwise a toast shows; other codes are
                    // ignored.
                    if (requestCode == 384) {
                        if (resultCode == Activity.RESULT_OK) {
                            initBluetoothClassic(data);
                        }
                    } else if (requestCode == 385) {
                        if (resultCode == Activity.RESULT_OK) {
                            bt.setupService();
                        } else {
                            Toast.makeText(getContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                } else if (isBluetoothLE()) {
                    // The low-energy path ignores the request code; any RESULT_OK result connects.
                    if (resultCode == Activity.RESULT_OK) {
                        initBluetoothLE(data);
                    } else {
                        Toast.makeText(getContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    };

    public boolean isBluetoothClassic() {
        return btDeviceType == 1;
    }

    public boolean isBluetoothLE() {
        return btDeviceType == 2;
    }

    public int getBtDeviceType() {
        return btDeviceType;
    }

    public String getBtDeviceName() {
        return btDeviceName;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    /**
     * Builds the broadcast consumed by btReceiver; the bundle must carry the device type and, for
     * a connection, the device address.
     */
    public static Intent createIntent(int requestCode, int resultCode, Bundle data) {
        Intent i = new Intent(ACTION_BLUETOOTH);
        i.putExtra(EXTRA_REQUEST_CODE, requestCode);
        i.putExtra(EXTRA_RESULT_CODE, resultCode);
        i.putExtras(data);
        return i;
    }
}

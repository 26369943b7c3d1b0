/*
 * Builds the device list from the bonded devices and then adds each device a scan reports through
 * the found receiver. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives exactly as long as the activity. A tap stops any scan and finishes the activity with the
 * chosen device as the result.
 */
package com.fennetec.laprssi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.evlabex.bluetoothspp.library.BluetoothState;
import de.evlabex.bluetotohspp.library.R;

import timber.log.Timber;

/**
 * Device picker for the Bluetooth connection: lists the bonded devices and those a scan finds. A
 * tapped device is returned with its address under BluetoothState.EXTRA_DEVICE_ADDRESS and its
 * type (1 classic, 2 LE) under BluetoothDevice.EXTRA_DEVICE; back returns RESULT_CANCELED.
 */
public class BluetoothDeviceListActivity extends Activity {
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Backs the list; it holds bonded devices first, then scanned ones in the order they are
     * found.
     */
    private ArrayAdapter<BluetoothDevice> devices;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device is listed once, however often the scan reports it.
            if (devices.getPosition(device) < 0) {
                devices.add(device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final int padding = getResources().getDimensionPixelSize(R.dimen.bluetooth_spp_padding);
        final float textSize = getResources().getDimension(R.dimen.bluetooth_spp_text_size);

        // Rows show name and address.
        devices = new ArrayAdapter<BluetoothDevice>(this, R.layout.device_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row layout is a single TextView, so the adapter's own view is reused and
                // only its text and look are set.
                TextView row = (TextView) super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                row.setText(device.getName() + "\n" + device.getAddress());
                // getDimension already returns pixels, so the size is set in px to avoid scaling
                // it a second time.
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                row.setPadding(padding, padding, padding, padding);
                return row;
            }
        };
        // Bonded devices are listed at once, without waiting for a scan.
        devices.addAll(bluetoothAdapter.getBondedDevices());

        ListView list = (ListView) findViewById(R.id.list_devices);
        list.setAdapter(devices);
        list.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = devices.getItem(position);
            // A running scan slows the connection the caller makes next, so discovery is stopped
            // before the result is returned.
            bluetoothAdapter.cancelDiscovery();
            setResult(RESULT_OK, new Intent()
                    .putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, device.getAddress())
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device.getType()));
            finish();
        });

        // The receiver is registered before the scan button can start discovery, so no found
        // device is missed.
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        findViewById(R.id.button_scan).setOnClickListener(v -> {
            Timber.i("Scanning for Bluetooth devices");
            bluetoothAdapter.startDiscovery();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is cancelled here too, so a scan left running when the user backs out does not
        // go on.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
    }
}

package com.fennetec.laprssi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennetec.laprssi.MainActivity;
import com.fennetec.laprssi.R;
import com.fennetec.laprssi.adapter.DeviceAdapter;
import com.fennetec.laprssi.events.ConnectionEvent;
import com.fennetec.laprssi.events.MspEvent;
import com.fennetec.laprssi.events.StatusEvent;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.serial.MspSerialProtocol;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Device tab: one tile per device of the service. The list is rebuilt when discovery reports a
 * device and on connection changes; status changes rebind the tiles, other MSP replies refresh
 * the tile of their device.
 */
public class DeviceFragment extends Fragment {

    private MainActivity activity;
    private RecyclerView deviceRecyclerView;
    private DeviceAdapter deviceAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);

        activity = (MainActivity) getActivity();
        deviceRecyclerView = (RecyclerView) view.findViewById(R.id.deviceRecyclerView);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    /**
     * The adapter gets a copy of the service's list, because discovery adds devices to that list
     * before the adapter is told. Nothing is loaded while the service is not bound yet.
     */
    private void loadDevices() {
        if (activity.getService() != null) {
            showDevices(new ArrayList<>(activity.getService().getDevices()));
        }
    }

    private void showDevices(List<Device> devices) {
        // DeviceAdapter casts its context to an activity to open the settings dialog.
        deviceAdapter = new DeviceAdapter(activity, devices);
        deviceRecyclerView.setAdapter(deviceAdapter);
    }

    /**
     * Every connect and disconnect leaves the service without devices until discovery finds them
     * again. The list is not read here, as on disconnect the service empties it only after
     * posting the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent event) {
        showDevices(new ArrayList<>());
    }

    /**
     * A discovery reply rebuilds the list. The first reply of any other kind also does when
     * the tab started before the service was bound, e.g. the status polls of a connection that
     * outlived the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMspEvent(MspEvent event) {
        if (event.getCode() == MspSerialProtocol.MSP_SET_DEVICE_ID || deviceAdapter == null) {
            loadDevices();
        } else {
            deviceAdapter.refreshDeviceByID(event.getDeviceId());
        }
    }

    /**
     * A changed status can switch a device on or off, which only a full bind shows on its tile
     * (switch and content); the bind runs after the service has stored the new status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusEvent(StatusEvent event) {
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        loadDevices();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

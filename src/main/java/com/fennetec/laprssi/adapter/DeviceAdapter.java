package com.fennetec.laprssi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennetec.laprssi.R;
import com.fennetec.laprssi.events.DeviceActivateEvent;
import com.fennetec.laprssi.fragment.DeviceSettingFragment;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.util.Util;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter to feed the device tiles
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
	public static final String TAG = DeviceAdapter.class.getSimpleName();
	private Context context;
	private List<Device> devices;

	/**
	 * Constructor
	 *
	 * @param context the application context
	 * @param devices the available devices
	 */
	public DeviceAdapter(Context context, List<Device> devices) {
		this.context = context;
		this.devices = devices;
	}

	/**
	 * Setup the device tile / container
	 *
	 * @param parent   the context
	 * @param viewType the view type
	 * @return the new view holder
	 */
	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false, because the RecyclerView attaches the tile itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
		return new DeviceViewHolder(itemView);
	}

	/**
	 * Setup the device, data from the event, show tile on screen
	 *
	 * @param holder   the device view holder
	 * @param position the view position
	 */
	@Override
	public void onBindViewHolder(final DeviceViewHolder holder, int position) {
		final Device device = devices.get(position);

		holder.title.setText(context.getString(R.string.device) + " " + device.getId());
		holder.toggleDevice(device.isActive());
		holder.refreshDeviceStatus(context, device);

		holder.buttonActive.setChecked(device.isActive());

		holder.buttonActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A recycled holder still carries the listener from its previous bind, so the
				// setChecked above could fire it for another device. The isPressed check lets only
				// real user taps post an event.
				if (buttonView.isPressed()) {
					EventBus.getDefault().post(new DeviceActivateEvent(device, isChecked));
					holder.toggleDevice(isChecked);
				}
			}
		});

		holder.buttonActive.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// On touch down, the parent is told not to intercept, so a drag on the switch
					// is not taken as a list scroll. Returning false lets the switch handle the
					// touch itself.
					holder.buttonActive.getParent().requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

		holder.buttonSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast needs the adapter to be built with an AppCompatActivity context; an
				// application context would fail here.
				FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
				DeviceSettingFragment newFragment = new DeviceSettingFragment();
				Bundle b = new Bundle();
				b.putInt(DeviceSettingFragment.EXTRA_DEVICE_ID, device.getId());
				newFragment.setArguments(b);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Added to the back stack so that back dismisses the dialog.
				transaction.addToBackStack(null);
				newFragment.show(transaction, "dialogDevice");
			}
		});
	}

	/**
	 * Recycler binding for one item; with a device payload only the status is refreshed
	 *
	 * @param holder   the device view holder
	 * @param position the view position
	 * @param payloads the partial update payloads
	 */
	@Override
	public void onBindViewHolder(DeviceViewHolder holder, int position, List<Object> payloads) {
		// No payload means a full bind. With a Device payload, only the status texts and the RSSI
		// bar are redrawn, and the title and listeners are left untouched.
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else {
			for (Object obj : payloads) {
				if (obj instanceof Device) {
					holder.refreshDeviceStatus(context, (Device) obj);
				}
			}
		}
	}

	/**
	 * Passes the device as a payload so that the partial bind below runs. Every index with a
	 * matching id is notified.
	 */
	public void refreshDeviceByID(int deviceID) {
		for (int i = 0; i < this.devices.size(); i++) {
			if (this.devices.get(i).getId() == deviceID) {
				notifyItemChanged(i, this.devices.get(i));
			}
		}
	}

	/**
	 * Normal getter for item count
	 *
	 * @return the amount of devices
	 */
	@Override
	public int getItemCount() {
		// A null device list counts as empty.
		return devices != null ? devices.size() : 0;
	}

	/**
	 * The single device tile
	 */
	public static class DeviceViewHolder extends RecyclerView.ViewHolder {
		protected View buttonSetting;
		protected SwitchCompat buttonActive;
		protected TextView title;
		protected TextView pilotName;
		protected TextView channel;
		protected TextView deviceStatus;
		protected TextView rssiStatus;
		protected ProgressBar rssiProgressBar;
		protected RelativeLayout deviceContent;
		protected RelativeLayout deviceStatusBar;

		/**
		 * The device tile
		 *
		 * @param itemView the device tile container
		 */
		public DeviceViewHolder(View itemView) {
			super(itemView);
			// buttonSetting and deviceContent are the same view, so tapping the tile content opens
			// the settings dialog.
			buttonSetting = itemView.findViewById(R.id.deviceContent);
			buttonActive = (SwitchCompat) itemView.findViewById(R.id.deviceEnableSwitch);
			title = (TextView) itemView.findViewById(R.id.deviceTitle);
			pilotName = (TextView) itemView.findViewById(R.id.devicePilotName);
			channel = (TextView) itemView.findViewById(R.id.deviceChannel);
			deviceStatus = (TextView) itemView.findViewById(R.id.deviceStatus);
			rssiStatus = (TextView) itemView.findViewById(R.id.deviceRssi);
			rssiProgressBar = (ProgressBar) itemView.findViewById(R.id.deviceRssiProgressBar);
			deviceContent = (RelativeLayout) itemView.findViewById(R.id.deviceContent);
			deviceStatusBar = (RelativeLayout) itemView.findViewById(R.id.deviceStatusBar);
		}

		/**
		 * Refresh the device data
		 *
		 * @param context the application context
		 * @param device  the device from the event
		 */
		public void refreshDeviceStatus(Context context, Device device) {
			pilotName.setText(device.getPilotName());
			channel.setText(Util.getChannelName(context, device.getSettings().channel));
			deviceStatus.setText(Util.getDeviceStatus(context, device.getDeviceStatus()));

			if (device.isTiming()) {
				deviceStatus.append(" (" + Util.getTimeStatus(context, device.getTimerStatus()) + ")");
			}

			if (device.isActive()) {
				rssiStatus.setText(String.format(context.getString(R.string.status_bar_rssi), device.getRssi().rssiFilter));
				// The filtered RSSI is scaled from the device's rssiMin..rssiMax range onto the
				// bar's 0..100.
				rssiProgressBar.setProgress(Util.map(device.getRssi().rssiFilter, device.getRssi().rssiMin, device.getRssi().rssiMax, 0, 100));
			} else {
				// An inactive device shows an RSSI of 0, with the bar at the position of 0 in the
				// device's range.
				rssiStatus.setText(String.format(context.getString(R.string.status_bar_rssi), 0));
				rssiProgressBar.setProgress(Util.map(0, device.getRssi().rssiMin, device.getRssi().rssiMax, 0, 100));
			}
		}

		/**
		 * Show device content depending on device state
		 *
		 * @param isChecked whether the device is active
		 */
		public void toggleDevice(boolean isChecked) {
			// GONE also frees the layout space, so an inactive tile collapses to its header and
			// switch.
			if (isChecked) {
				deviceContent.setVisibility(View.VISIBLE);
				deviceStatusBar.setVisibility(View.VISIBLE);
			} else {
				deviceContent.setVisibility(View.GONE);
				deviceStatusBar.setVisibility(View.GONE);
			}
		}
	}
}

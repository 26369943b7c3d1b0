/*
 * Shows and edits one timing device's settings in a dialog and writes them to the device over MSP.
 * onCreate looks up the device from the id argument. onCreateView binds the views, fills them from
 * the Device through updateUI and wires the buttons. Save copies the fields into the Device,
 * stores it, and sends one request per setting followed by an EEPROM write; Calibrate sends a
 * calibration request. Replies come back through onMspEvent, which runs only between onStart and
 * onStop, and the isSaving and isCalibrating flags decide whether a reply ends the progress, reads
 * the threshold or dismisses the dialog.
 */
package com.fennetec.laprssi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennetec.laprssi.MainActivity;
import com.fennetec.laprssi.PidFlightLapApplication;
import com.fennetec.laprssi.R;
import com.fennetec.laprssi.events.MspEvent;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.msp.models.Settings;
import com.fennetec.laprssi.serial.MspSerialData;
import com.fennetec.laprssi.serial.MspSerialProtocol;
import com.fennetec.laprssi.util.SimpleKeyValue;
import com.fennetec.laprssi.util.Util;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceSettingFragment extends AppCompatDialogFragment {

    /**
     * Argument key holding the int id of the device to edit; onCreate reads it with getInt, which
     * yields 0 when the key is absent.
     */
    public static final String EXTRA_DEVICE_ID = "com.fennetec.laprssi.DEVICE_ID";
    public static final String TAG = DeviceSettingFragment.class.getSimpleName();

    /**
     * Host activity, cast in onCreate, so this dialog only works inside MainActivity; it supplies
     * the service, the connection state, the progress dialog and request sending.
     */
    private MainActivity activity;
    /**
     * Edited in place: the text fields are copied into it on save, while a channel pick is written
     * into it at once.
     */
    private Device device;

    // ui elements
    private TextView toolbarTitle;
    private TextView deviceFirmwareVersion;
    private ProgressBar deviceRssiProgressBar;
    private TextView deviceRssi;
    private EditText settingPilotName;
    private MaterialBetterSpinner settingChannel;
    private EditText settingRssiThreshold;
    private EditText settingMinimumLapTime;
    private EditText settingMaximumLap;

    private Button buttonCalibrate;
    private Button buttonSave;
    private ImageView buttonCancel;

    // state
    private boolean isSaving = false;
    /**
     * Set by the Calibrate and Save buttons and cleared by the matching reply in onMspEvent, so
     * that replies this dialog did not ask for neither hide the progress nor dismiss the dialog.
     */
    private boolean isCalibrating = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        // getArguments must carry EXTRA_DEVICE_ID; the device is fetched once here, and
        // onCreateView dereferences it directly.
        device = activity.getService().getDeviceById(getArguments().getInt(EXTRA_DEVICE_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_settings, container, false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbarTitle);

        deviceFirmwareVersion = (TextView) rootView.findViewById(R.id.deviceFirmwareVersion);
        deviceRssiProgressBar = (ProgressBar) rootView.findViewById(R.id.deviceRssiProgressBar);
        deviceRssi = (TextView) rootView.findViewById(R.id.deviceRssi);

        settingPilotName = (EditText) rootView.findViewById(R.id.settingPilotName);
        settingChannel = (MaterialBetterSpinner) rootView.findViewById(R.id.settingChannel);
        settingRssiThreshold = (EditText) rootView.findViewById(R.id.settingRssiThreshold);
        settingMinimumLapTime = (EditText) rootView.findViewById(R.id.settingMinimumLapTime);
        settingMaximumLap = (EditText) rootView.findViewById(R.id.settingMaximumLap);

        buttonCalibrate = (Button) rootView.findViewById(R.id.btnCalibrate);
        buttonSave = (Button) rootView.findViewById(R.id.btnSave);
        buttonCancel = (ImageView) rootView.findViewById(R.id.btnCancel);

        toolbarTitle.setText(getString(R.string.device) + " " + device.getId());
        deviceFirmwareVersion.setText(getString(R.string.device_firmware, device.getApiVersion().toString()));

        // Nothing happens when not connected; otherwise the flag is raised before the request so
        // that the MSP_RSSI_CALIBRATE reply handled in onMspEvent goes on to request the new
        // threshold.
        buttonCalibrate.setOnClickListener(view -> {
            if(activity.isConnected()) {
                isCalibrating = true;
                activity.displayProgress(getString(R.string.settings_calibrating_rssi), getString(R.string.dialog_please_wait));
                activity.sendMspRequest(new MspSerialData(device.getId(), MspSerialProtocol.MSP_RSSI_CALIBRATE), 2000);
            }
        });

        // Cancel only closes the dialog; a channel already picked stays set on the Device, though
        // it is not stored or sent until Save.
        buttonCancel.setOnClickListener(view -> dismiss());

        // The progress shown here is hidden either by the EEPROM reply in onMspEvent or by doSave
        // when a number field fails to parse.
        buttonSave.setOnClickListener(view -> {
            if (activity.isConnected()) {
                isSaving = true;
                activity.displayProgress(getString(R.string.settings_saving), getString(R.string.dialog_please_wait));
                doSave();
            }
        });

        // channel selection
        List<SimpleKeyValue> items = new ArrayList<>();
        // The two arrays are paired by index: channels holds the numeric keys sent to the device
        // and channel_names the labels shown, so channel_names needs at least as many entries as
        // channels.
        String[] channels = getResources().getStringArray(R.array.channel);
        String[] channelNames = getResources().getStringArray(R.array.channel_names);
        for ( int i = 0; i < channels.length; i++ ) {
            SimpleKeyValue item = new SimpleKeyValue(channels[i], channelNames[i]);
            items.add(item);
        }
        ArrayAdapter<SimpleKeyValue> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, items);

        settingChannel.setAdapter(adapter);
        // The chosen key is parsed as an int and set on the Device straight away, so channel keys
        // must be decimal numbers.
        settingChannel.setOnItemClickListener((adapterView, view, position, id) -> {
            SimpleKeyValue channel = (SimpleKeyValue)adapterView.getItemAtPosition(position);
            device.setSettingChannel(Integer.valueOf(channel.getKey()));
        });
        // Clears focus when the dropdown closes so the spinner does not keep focus afterwards.
        settingChannel.setOnDismissListener(() -> settingChannel.clearFocus());

        updateUI();
        return rootView;
    }

    private void updateUI() {
        settingPilotName.setText(device.getPilotName());

        // Finds the adapter entry whose key equals the device's channel as text, for example
        // channel 5 matches key "5", and shows its label; with no match the spinner text is left
        // unchanged.
        for ( int i = 0; i < settingChannel.getAdapter().getCount(); i++ ) {
            SimpleKeyValue channel = (SimpleKeyValue)settingChannel.getAdapter().getItem(i);
            if ( channel.getKey().equals(String.valueOf(device.getSettings().channel))) {
                settingChannel.setText(channel.getValue());
                break;
            }
        }

        settingMinimumLapTime.setText(String.valueOf(device.getSettings().minimumLapTime));
        settingRssiThreshold.setText(String.valueOf(device.getSettings().rssiThreshold));
        settingMaximumLap.setText(String.valueOf(device.getSettings().maximumLaps));
        updateRssi();
    }

    private void updateRssi()
    {
        // Shows the filtered reading and sets the bar by handing that reading, its recorded min
        // and max, and the bar's 0..100 range to Util.map; onMspEvent calls this on every MSP_RSSI
        // reply, so the bar follows live readings.
        deviceRssi.setText(String.format(getString(R.string.status_bar_rssi), device.getRssi().rssiFilter));
        deviceRssiProgressBar.setProgress(
            Util.map(device.getRssi().rssiFilter,
                device.getRssi().rssiMin,
                device.getRssi().rssiMax,
                0, 100));
    }

    /**
     * Parses the three number fields; if any is empty or not a whole int, NumberFormatException
     * skips writeSettings, hides the progress and clears isSaving, leaving the dialog open. The
     * pilot name is set before parsing, so in that case it has already changed on the Device, as
     * have any fields parsed before the failing one.
     */
    private void doSave() {
        try {
            device.setPilotName(settingPilotName.getText().toString());
            device.setSettingRssiThreshold(Integer.valueOf(settingRssiThreshold.getText().toString()));
            device.setSettingMinimumLapTime(Integer.valueOf(settingMinimumLapTime.getText().toString()));
            device.setSettingMaximumLaps(Integer.valueOf(settingMaximumLap.getText().toString()));

            writeSettings();
        } catch (NumberFormatException ignored) {
            activity.hideProgress();
            isSaving = false;
        }
    }

    /**
     * Stores the device locally first, then sends each setting as its own request and the EEPROM
     * save last, so the save covers all four. maximumLaps goes as one byte, the others as
     * 16-bit values.
     */
    public void writeSettings() {

        ((PidFlightLapApplication)activity.getApplication()).saveTimingDevice(device);

        MspSerialData data = new MspSerialData(device.getId(), MspSerialProtocol.MSP_SET_CHANNEL);
        data.push16(device.getSettings().channel);
        activity.sendMspRequest(data);

        data = new MspSerialData(device.getId(), MspSerialProtocol.MSP_SET_RSSI_THRESHOLD);
        data.push16(device.getSettings().rssiThreshold);
        activity.sendMspRequest(data);

        data = new MspSerialData(device.getId(), MspSerialProtocol.MSP_SET_LAP_MIN_TIME);
        data.push16(device.getSettings().minimumLapTime);
        activity.sendMspRequest(data);

        data = new MspSerialData(device.getId(), MspSerialProtocol.MSP_SET_LAP_MAX);
        data.push8(device.getSettings().maximumLaps);
        activity.sendMspRequest(data);

        activity.sendMspRequest(new MspSerialData(MspSerialProtocol.MSP_EEPROM_WRITE));
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so the views can be touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMspEvent(MspEvent event) {
        Settings settings = device.getSettings();
        switch (event.getCode()) {
            // Calibration takes two replies: the calibrate reply triggers a threshold read, and
            // the threshold reply ends the progress.
            case MspSerialProtocol.MSP_RSSI_CALIBRATE:
                if ( isCalibrating ) {
                    activity.sendMspRequest(new MspSerialData(MspSerialProtocol.MSP_RSSI_THRESHOLD));
                }
                break;

            // The threshold field is refreshed from the device's Settings on every threshold
            // reply, calibrating or not, which replaces any unsaved value typed there.
            case MspSerialProtocol.MSP_RSSI_THRESHOLD:
                settingRssiThreshold.setText(String.valueOf(settings.rssiThreshold));
                if ( isCalibrating ) {
                     activity.hideProgress();
                    isCalibrating = false;
                }
                break;

            case MspSerialProtocol.MSP_RSSI:
                updateRssi();
                break;

            // Only a save started here dismisses the dialog; it then asks the service to read the
            // device's settings again.
            case MspSerialProtocol.MSP_EEPROM_WRITE:
                if (isSaving) {
                    activity.hideProgress();
                    isSaving = false;
                    dismiss();
                    activity.getService().readDeviceSettings(device.getId());
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so MSP replies arriving after onStop are not seen by this
        // dialog.
        EventBus.getDefault().register(this);
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown embedded rather than as a dialog; otherwise
        // the window is widened to full width and sized to its content.
        if ( dialog != null ) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window title; the layout carries its own toolbarTitle instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Shows a live line chart of each active device's filtered RSSI, with text labels for the overall
 * minimum and maximum. onCreateView builds the labels with a not-applicable placeholder and
 * installs an empty LineData. Between onStart and onStop the fragment is registered on the default
 * EventBus. Each MSP_RSSI event is handled on the main thread and calls loadRssiGraph. That method
 * casts the host activity to MainActivity, reads min, max and the device list from its service,
 * and appends one point per active device.
 */
package com.fennetec.laprssi.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennetec.laprssi.MainActivity;
import com.fennetec.laprssi.R;
import com.fennetec.laprssi.events.MspEvent;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.serial.MspSerialProtocol;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RssiFragment extends Fragment {
    private LineChart mRssiChart;
    private TextView mRssiMin;
    private TextView mRssiMax;

    /**
     * Colors are picked by device index modulo the eight entries, so the device at index 8 reuses
     * the first color.
     */
    private int[] chartColors = new int[]{
            ColorTemplate.rgb("#2196F3"), ColorTemplate.rgb("#8BC34A"), ColorTemplate.rgb("#F44336"),
            ColorTemplate.rgb("#9C27B0"), ColorTemplate.rgb("#FFC107"), ColorTemplate.rgb("#FF5722"),
            ColorTemplate.rgb("#CDDC39"), ColorTemplate.rgb("#E91E63")
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rssi, container, false);

        mRssiMin = view.findViewById(R.id.rssiMin);
        mRssiMax = view.findViewById(R.id.rssiMax);
        // Both labels show the not-applicable string until the first RSSI event replaces it with a
        // number through the same format string.
        mRssiMin.setText(String.format(getString(R.string.rssi_min), getString(R.string.status_bar_not_applicable)));
        mRssiMax.setText(String.format(getString(R.string.rssi_max), getString(R.string.status_bar_not_applicable)));

        mRssiChart = view.findViewById(R.id.rssiChart);
        mRssiChart.getDescription().setEnabled(false);
        mRssiChart.setDragEnabled(false);
        mRssiChart.setScaleEnabled(false);
        mRssiChart.setDrawGridBackground(false);
        // loadRssiGraph skips all drawing when getData returns null, so without this empty
        // LineData no line would ever appear.
        mRssiChart.setData(new LineData()); //this is required to assign the data each time a new line set is added

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Light.ttf");

        Legend l = mRssiChart.getLegend();
        l.setTypeface(tf);

        YAxis leftAxis = mRssiChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        // The initial Y range is 50 to 300. loadRssiGraph can raise the top but never lowers it,
        // and the bottom stays fixed.
        leftAxis.setAxisMaximum(300f);
        leftAxis.setAxisMinimum(50f);

        mRssiChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mRssiChart.getXAxis();
        xAxis.setEnabled(false);

        // don't forget to refresh the drawing
        mRssiChart.invalidate();

        return view;
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, so the views can be updated directly. Only
     * MSP_RSSI triggers a redraw; every other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMspEvent(final MspEvent mspEvent) {
        switch (mspEvent.getCode()) {
            case MspSerialProtocol.MSP_RSSI:
                loadRssiGraph();
                break;

            default:
                break;
        }
    }

    private void loadRssiGraph() {
        int rssiMin = ((MainActivity)getActivity()).getService().getDevicesRssiMin();
        int rssiMax = ((MainActivity)getActivity()).getService().getDevicesRssiMax();
        mRssiMin.setText(String.format(getString(R.string.rssi_min), rssiMin));
        mRssiMax.setText(String.format(getString(R.string.rssi_max), rssiMax));
        // Example: the axis max is 300 and rssiMax reaches 310, so the axis becomes 330. A later
        // rssiMax of 320 leaves it at 330.
        if (mRssiChart.getAxisLeft().getAxisMaximum() < rssiMax) {
            mRssiChart.getAxisLeft().setAxisMaximum(rssiMax + 20);
        }

        LineData data = mRssiChart.getData();
        if (data != null) {
            List<Device> devices = ((MainActivity)getActivity()).getService().getDevices();
            // Each active device's line set is found by its label, so a device keeps its own line
            // when others turn active or inactive.
            for (int deviceIndex = 0; deviceIndex < devices.size(); deviceIndex++) {
                if (devices.get(deviceIndex).isActive()) {
                    String label = getString(R.string.device) + " " + devices.get(deviceIndex).getId();
                    LineDataSet lineDataSet = (LineDataSet) data.getDataSetByLabel(label, false);

                    if (lineDataSet == null) {
                        lineDataSet = new LineDataSet(null, label);
                        lineDataSet.setColor(chartColors[deviceIndex % chartColors.length]);
                        lineDataSet.setDrawCircles(false);
                        lineDataSet.setDrawValues(false);
                        lineDataSet.setLineWidth(2f);
                        data.addDataSet(lineDataSet);
                    }

                    // The x value is this set's own entry count, so each line runs 0, 1, 2 and so
                    // on by itself. A device that turns active later starts at x 0.
                    lineDataSet.addEntry(new Entry(lineDataSet.getEntryCount(), devices.get(deviceIndex).getRssi().rssiFilter));
                }
            }
            data.notifyDataChanged();
            mRssiChart.notifyDataSetChanged();
            // At most 50 x units are visible at once. The view then scrolls to the entry total
            // summed over all sets, so with two lines of 10 points each it moves to x 20 while
            // each line ends at x 9.
            mRssiChart.setVisibleXRangeMaximum(50);
            mRssiChart.moveViewToX(data.getEntryCount());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, so RSSI updates received while stopped
        // are never charted.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

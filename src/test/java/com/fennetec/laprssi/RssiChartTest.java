/*
 * Tests the RSSI tab against the Wi-Fi device simulator. The test registers itself on EventBus
 * while the tab runs and counts MSP_RSSI events, so it knows how many samples each chart line
 * should hold. One test checks lines only for active devices, the min and max labels across
 * devices and the raised axis top; the other hands the service one crafted RSSI reply and checks
 * which field each value lands in.
 */
package com.fennetec.laprssi;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.fennetec.laprssi.events.MspEvent;
import com.fennetec.laprssi.msp.models.Rssi;
import com.fennetec.laprssi.serial.MspSerialData;
import com.fennetec.laprssi.serial.MspSerialProtocol;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import timingdevice.TimingDeviceServer;

/**
 * RSSI tab: a chart line per active device, the devices' min/max labels and the raised scale.
 */
public class RssiChartTest extends AppTestBase {
    /**
     * Counts only while the test is registered on EventBus.
     */
    private int rssiEvents;

    @Subscribe
    public void onMspEvent(MspEvent event) {
        if (event.getCode() == MspSerialProtocol.MSP_RSSI) {
            rssiEvents++;
        }
    }

    @Test
    public void chartHasALinePerActiveDeviceAndLabelsShowMinMax() throws Exception {
        app.setFullVersion(true);
        TimingDeviceServer ring = wifi(3);
        // Status 3 leaves device 3 inactive, as the wait below confirms, so only two chart lines
        // are expected.
        ring.device(3).status = 3;
        // Devices 1 and 2 get two samples each, so the lowest of all is 90 and the highest 310.
        ring.rssi(1, 120);
        ring.rssi(1, 180);
        ring.rssi(2, 90);
        ring.rssi(2, 310);
        waitFor(() -> !service.getDeviceById(3).isActive());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(MainActivity.TAB_RSSI, false);
        EventBus.getDefault().register(this);
        TextView max = activity.findViewById(R.id.rssiMax);
        String maxText = activity.getString(R.string.rssi_max, 310);
        // More than two events means several samples are drawn, and the label proves the highest
        // value arrived.
        waitFor(() -> rssiEvents > 2 && max.getText().toString().equals(maxText));
        // Unregistering stops the count, so the entry counts checked below can be compared against
        // it.
        EventBus.getDefault().unregister(this);

        LineChart chart = activity.findViewById(R.id.rssiChart);
        LineData data = chart.getData();
        assertEquals(2, data.getDataSets().size());
        // Each line holds one entry per RSSI event.
        assertEquals(rssiEvents, data.getDataSets().get(0).getEntryCount());
        assertEquals(rssiEvents, data.getDataSets().get(1).getEntryCount());
        assertEquals(activity.getString(R.string.rssi_min, 90), ((TextView) activity.findViewById(R.id.rssiMin)).getText().toString());
        // The axis top sits above the highest sample: 330 for a maximum of 310.
        assertEquals(330f, chart.getAxisLeft().getAxisMaximum(), 0f);
    }

    @Test
    public void rssiReplyLandsInTheFieldsOfTheSameMeaning() throws Exception {
        wifi(1);
        waitFor(() -> service.getDeviceById(1).isActive());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(MainActivity.TAB_RSSI, false);
        idle();
        MspSerialData reply = new MspSerialData(1, MspSerialProtocol.MSP_RSSI);
        // Values go on the wire as current, filter, min, max; 120, 130, 90, 200 therefore come out
        // as rssi 120, filter 130, min 90, max 200.
        for (int value : new int[] {120, 130, 90, 200}) {
            reply.push16(value);
        }
        byte[] frame = new MspSerialProtocol().write(reply);
        // Byte 2 of an MSP frame gives the direction; '>' marks a reply from the device, so the
        // service parses it as one.
        frame[2] = '>';
        // Handled at once on this thread, before any polled reply can overwrite it.
        service.onReceivedData(frame);

        Rssi rssi = service.getDeviceById(1).getRssi();
        assertEquals(Arrays.asList(120, 90, 200, 130), Arrays.asList(rssi.rssi, rssi.rssiMin, rssi.rssiMax, rssi.rssiFilter));
        assertEquals(activity.getString(R.string.rssi_min, 90), ((TextView) activity.findViewById(R.id.rssiMin)).getText().toString());
        assertEquals(activity.getString(R.string.rssi_max, 200), ((TextView) activity.findViewById(R.id.rssiMax)).getText().toString());
    }
}

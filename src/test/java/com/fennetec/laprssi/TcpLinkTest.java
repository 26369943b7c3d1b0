/*
 * Runs the app's Wi-Fi (TCP) link end to end against a TimingDeviceServer on the loopback
 * interface, then feeds MSP frames and requests straight into the service to pin down how it
 * parses and queues them. Tests connect with wifi(n), which leaves the server in the devices
 * field. They steer the app through menu items and confirm(), and waitFor polls until replies
 * handled off the test thread show up in views, Device models or the server's Node state. Spoken
 * text comes from Robolectric's TextToSpeech shadow once speech() has reported a successful init,
 * and sounds are counted through the service's MediaPlayer fields.
 */
package com.fennetec.laprssi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennetec.laprssi.fragment.LapFragment;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.msp.models.Lap;
import com.fennetec.laprssi.serial.MspSerialData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import timingdevice.TimingDeviceServer;

/**
 * The Wi-Fi jobs end to end against the timing-device stand-in, then the rules the link rests on.
 */
public class TcpLinkTest extends AppTestBase {

    @Test
    public void connectsAndDisconnectsFromTheMenu() throws Exception {
        wifi(1);
        ShadowTextToSpeech tts = speech();
        // Exactly one toast so far: the connect message, naming the server's port.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Connected to 127.0.0.1:" + devices.getPort(), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Connected"), tts.getSpokenTextList());
        waitFor(() -> text(R.id.statusDeviceTimer).equals("Idle"));
        assertEquals("Devices: 1", text(R.id.statusDeviceCount));
        // The menu is read from the activity's private field; items 0 and 1 show only while
        // connected, and item 2's icon switches between cancel and wifi.
        Menu menu = ReflectionHelpers.getField(activity, "menu");
        assertTrue(menu.getItem(0).isVisible() && menu.getItem(1).isVisible());
        assertEquals(R.drawable.ic_cancel_white_24dp, shadowOf(menu.getItem(2).getIcon()).getCreatedFromResId());

        // While connected, the connect item asks to disconnect, and confirm() answers that dialog.
        menu(R.id.action_timer_connect);
        confirm();
        waitFor(() -> !service.isConnected());
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("Not connected", text(R.id.statusDeviceTimer));
        assertFalse(menu.getItem(0).isVisible() || menu.getItem(1).isVisible());
        assertEquals(R.drawable.ic_wifi_white_24dp, shadowOf(menu.getItem(2).getIcon()).getCreatedFromResId());
        assertEquals(asList("Connected", "Disconnected"), tts.getSpokenTextList());
    }

    @Test
    public void discoveryCreatesTheDevicesAndReadsTheirSettings() throws Exception {
        // Full version, so both ring devices are kept.
        app.setFullVersion(true);
        wifi(2);
        // Settings and API version come from replies after discovery, so both are awaited; a
        // maximumLaps above 0 shows the settings reply has been read.
        waitFor(() -> service.getDevices().stream().allMatch(d -> d.getApiVersion() != null && d.getSettings().maximumLaps > 0));
        List<Integer> ids = new ArrayList<>();
        for (Device d : service.getDevices()) {
            ids.add(d.getId());
            TimingDeviceServer.Node node = devices.device(d.getId());
            // Each model must match its Node field for field.
            assertEquals(asList(node.channel, node.rssiThreshold, node.minimumLapTime, node.maximumLaps),
                    asList(d.getSettings().channel, d.getSettings().rssiThreshold, d.getSettings().minimumLapTime, d.getSettings().maximumLaps));
            assertEquals("1.4.0", d.getApiVersion().toString());
        }
        // Devices are listed in id order.
        assertEquals(asList(1, 2), ids);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.deviceRecyclerView)).getAdapter().getItemCount());
        assertEquals("Devices: 2", text(R.id.statusDeviceCount));
    }

    @Test
    public void settingsDialogSavesToTheDeviceAndCalibrates() throws Exception {
        wifi(1);
        // Two queued RSSI readings, 120 then 200, for the calibration to work from; the test
        // expects it to settle on a threshold of 180.
        devices.rssi(1, 120);
        devices.rssi(1, 200);
        RecyclerView tiles = activity.findViewById(R.id.deviceRecyclerView);
        // the dialog needs the firmware version; a threshold read still queued would end calibrating
        waitFor(() -> tiles.getChildCount() == 1 && service.getDevices().get(0).getSettings().maximumLaps > 0);
        // Clicking the tile body opens the settings dialog, tagged dialogDevice; idle() lets that
        // fragment transaction run.
        tiles.getChildAt(0).findViewById(R.id.deviceContent).performClick();
        idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialogDevice").getView();

        dialog.findViewById(R.id.btnCalibrate).performClick();
        EditText threshold = dialog.findViewById(R.id.settingRssiThreshold);
        // Calibration counts as done only once the threshold field reads 180 and the progress
        // dialog has closed.
        waitFor(() -> threshold.getText().toString().equals("180") && !activity.mProgressDialog.isShowing());

        ((EditText) dialog.findViewById(R.id.settingPilotName)).setText("Ace");
        AutoCompleteTextView channel = dialog.findViewById(R.id.settingChannel);
        channel.requestFocus(); // lists every channel again
        waitFor(() -> channel.getAdapter().getCount() > 21);
        // The AutoCompleteTextView's item listener is called directly, with a ListView carrying
        // its adapter, to pick entry 21.
        ListView channels = new ListView(activity);
        channels.setAdapter((ListAdapter) channel.getAdapter());
        channel.getOnItemClickListener().onItemClick(channels, null, 21, 21); // 5905 MHz
        threshold.setText("150");
        ((EditText) dialog.findViewById(R.id.settingMinimumLapTime)).setText("4000");
        ((EditText) dialog.findViewById(R.id.settingMaximumLap)).setText("5");
        // Save sends the channel, threshold, minimum lap time and maximum laps to the device, and
        // stores the pilot name in preferences as device1PilotName.
        dialog.findViewById(R.id.btnSave).performClick();
        // the save reply (250) closes the dialog
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogDevice") == null);
        TimingDeviceServer.Node node = devices.device(1);
        // One save on the Node, and its values now match what was typed.
        assertEquals(1, node.saves);
        assertEquals(asList(5905, 150, 4000, 5), asList(node.channel, node.rssiThreshold, node.minimumLapTime, node.maximumLaps));
        assertEquals("Ace", app.getPreferences().getString("device1PilotName", null));
    }

    @Test
    public void startRunsTheChosenCountdownAndIgnoresAStartDuringIt() throws Exception {
        wifi(1);
        ShadowTextToSpeech tts = speech();
        int[] played = new int[2]; // beeps, start tones
        player("beep").setOnCompletionListener(mp -> played[0]++);
        player("raceStartTone").setOnCompletionListener(mp -> played[1]++);

        // The first start runs the spoken countdown 3, 2, 1. The second start, sent once "3" is
        // heard, is ignored, so only one start tone plays and no beeps.
        menu(R.id.action_timer_start);
        waitFor(() -> tts.getSpokenTextList().contains("3"));
        menu(R.id.action_timer_start);
        waitFor(() -> played[1] == 1);
        assertEquals(asList("Connected", "3", "2", "1"), tts.getSpokenTextList());
        assertEquals(0, played[0]);
        // The Node shows status 1 once the countdown has ended.
        assertEquals(1, devices.device(1).status);

        // Started within a second of the last countdown's end, it still counts a second a beep.
        pref("raceCountdownType", "tone");
        // In tone mode each second is a beep: three beeps, then the start tone 3000 ms after the
        // first beep, within 20 ms.
        menu(R.id.action_timer_start);
        waitFor(() -> played[0] == 1);
        // Robolectric's uptime clock, so the interval is measured in the looper's time.
        long firstBeep = SystemClock.uptimeMillis();
        waitFor(() -> played[1] == 2);
        assertEquals(3000, SystemClock.uptimeMillis() - firstBeep, 20);
        assertEquals(3, played[0]);
        // Tone mode speaks nothing, so the spoken list keeps its four earlier entries.
        assertEquals(4, tts.getSpokenTextList().size());
    }

    @Test
    public void passesBecomeSpokenLapsAndTheFreeVersionKeepsThreeOfOneDevice() throws Exception {
        // No countdown to wait through, so timing begins soon after the start item.
        pref("raceCountdownInterval", "0");
        wifi(2);
        ShadowTextToSpeech tts = speech();
        // Free version: the ring has two devices but the app keeps one.
        assertEquals(1, service.getDeviceCount());
        Device device = service.getDevices().get(0);
        devices.device(1).minimumLapTime = 0;
        menu(R.id.action_timer_start);
        waitFor(device::isTiming);
        for (int lap = 1; lap <= 4; lap++) {
            Thread.sleep(20);
            devices.pass(1);
            devices.pass(2);
            // Laps stop at three in the free version, so the fourth round still waits for a count
            // of 3.
            int count = Math.min(lap, 3);
            waitFor(() -> device.getLaps().size() == count);
        }
        for (int rssi : new int[] { 77, 78 }) { // two poll rounds after the fourth pass
            // Each value is awaited, so two full poll rounds pass after the fourth pass; a fourth
            // lap arriving late would show by then.
            devices.rssi(1, rssi);
            waitFor(() -> device.getRssi().rssi == rssi);
        }
        assertEquals(3, device.getLaps().size());
        List<Integer> times = new ArrayList<>();
        for (Lap lap : device.getLaps()) {
            times.add(lap.time);
            // Spoken as pilot, lap number, then seconds and zero-padded milliseconds; for example
            // time 1234 gives "1.234 seconds".
            assertTrue(tts.getSpokenTextList().contains(String.format("PILOT 1, Lap %d,  %d.%03d seconds", lap.number, lap.time / 1000, lap.time % 1000)));
        }
        // The kept laps are the ring's first three, in order.
        assertEquals(devices.device(1).laps.subList(0, 3), times);
        // The Laps tab lists the newest lap first.
        assertEquals(asList(3, 2, 1), lapTab());
    }

    @Test
    public void resetClearsLapsAndCancelsTheCountdown() throws Exception {
        // A five-second countdown, so the reset lands while it is still running.
        pref("raceCountdownInterval", "5");
        wifi(1);
        ShadowTextToSpeech tts = speech();
        Device device = service.getDevices().get(0);
        devices.device(1).minimumLapTime = 0;
        menu(R.id.action_timer_start);
        // A pass while the countdown runs already yields a lap.
        waitFor(() -> tts.getSpokenTextList().contains("5"));
        devices.pass(1);
        waitFor(() -> device.getLaps().size() == 1);
        assertEquals(asList(1), lapTab());

        menu(R.id.action_timer_reset);
        confirm();
        waitFor(() -> device.getLaps().isEmpty());
        int spoken = tts.getSpokenTextList().size();
        // Six seconds of looper time covers the rest of the countdown; no new speech shows it was
        // cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(spoken, tts.getSpokenTextList().size());
        assertEquals(asList(), lapTab());
        // Reset leaves the Node with status and timerStatus both 0.
        assertEquals(asList(0, 0), asList(devices.device(1).status, devices.device(1).timerStatus));
    }

    @Test
    public void framesSplitAcrossReadsAreJoinedAndBadChecksumsDropped() throws Exception {
        wifi(1);
        Device device = service.getDevices().get(0);
        // 5865 is the channel read at connect, awaited so a late reply cannot overwrite the frames
        // fed below.
        waitFor(() -> device.getSettings().channel == 5865);
        byte[] frame = channelFrame(5905);
        // The first 4 bytes ('$M>' and the id) arrive alone, and the service must hold them until
        // the rest comes.
        service.onReceivedData(Arrays.copyOf(frame, 4));
        service.onReceivedData(Arrays.copyOfRange(frame, 4, frame.length));
        assertEquals(5905, device.getSettings().channel);

        byte[] bad = channelFrame(5645);
        // A changed checksum byte drops the whole frame, leaving 5905.
        bad[bad.length - 1]++;
        service.onReceivedData(bad);
        assertEquals(5905, device.getSettings().channel);
        // A good frame right after a bad one is still read, so the parser has recovered.
        service.onReceivedData(channelFrame(5645));
        assertEquals(5645, device.getSettings().channel);
    }

    @Test
    public void unsupportedAndUnansweredRequestsReleaseTheQueue() throws Exception {
        wifi(1);
        Device device = service.getDevices().get(0);
        waitFor(() -> device.getSettings().channel == 5865);
        // The ring's channel changes only now, so reading 5905 proves the last request was
        // answered.
        devices.device(1).channel = 5905;
        // Code 99 to devices 1 and 0, and code 20 to absent device 9, get no usable answer; the
        // queue must move past all three for the final channel request to run.
        service.queueRequestMsp(new MspSerialData(1, 99));
        service.queueRequestMsp(new MspSerialData(0, 99));
        service.queueRequestMsp(new MspSerialData(9, 20)); // no device 9 answers
        service.queueRequestMsp(new MspSerialData(1, 20));
        waitFor(() -> device.getSettings().channel == 5905);
    }

    @Test
    public void failedConnectIsReportedAndTheNextConnectStartsAgain() throws Exception {
        int port;
        // Takes a free port and closes the socket, so nothing listens there and the connect fails.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        pref("serialConnectionWifiIpAddress", "127.0.0.1");
        pref("serialConnectionWifiPort", String.valueOf(port));
        app.saveConnectionType(3);
        startMain();
        menu(R.id.action_timer_connect);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        // After the failure, neither the service nor the menu shows a connection.
        assertFalse(service.isConnected() || ((Menu) ReflectionHelpers.getField(activity, "menu")).getItem(0).isVisible());

        // A server now listens on that port, and the same menu item connects again from scratch.
        devices = new TimingDeviceServer(port, 1);
        devices.start();
        menu(R.id.action_timer_connect);
        waitFor(service::isDevicesInitialised);
    }

    private ShadowTextToSpeech speech() {
        // Completing the init by hand lets the app speak, and the shadow then records each
        // utterance.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MediaPlayer player(String field) {
        // Reads the service's private MediaPlayer field by name, so the tests can count its
        // completions.
        return ReflectionHelpers.getField(service, field);
    }

    /** Lap numbers in the Laps tab, top down. */
    private List<Integer> lapTab() {
        // Runs pending main-looper work so the adapter holds the latest laps.
        idle();
        LapFragment tab = (LapFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LapFragment).findFirst().get();
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            numbers.add(((Lap) tab.getListAdapter().getItem(i)).number);
        }
        return numbers;
    }

    /** A channel reply of device 1: $ M > id len code u16 checksum. */
    private static byte[] channelFrame(int channel) {
        // The channel goes low byte first; for example 5905 is 0x1711, so f[6] is 0x11 and f[7] is
        // 0x17.
        byte[] f = { '$', 'M', '>', 1, 2, 20, (byte) channel, (byte) (channel >> 8), 0 };
        // The checksum XORs the length, code and both payload bytes, leaving out the header and
        // id; & 0xFF undoes sign extension for bytes above 127.
        f[8] = (byte) (2 ^ 20 ^ (f[6] & 0xFF) ^ (f[7] & 0xFF));
        return f;
    }
}

/*
 * Drives the running MainActivity through AppTestBase's helpers to check the Device and Race tabs,
 * the debug log file and the full-version purchase. Most tests connect to a TimingDeviceServer
 * ring with wifi(n), then act on real views. Replies from the ring reach the app off the test
 * thread, so waitFor polls until views, models or the ring's Node fields have caught up. The
 * Device and Race tests call setFullVersion(true) first, because TcpLinkTest shows the free
 * version keeping only one of two ring devices.
 */
package com.fennetec.laprssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.fennetec.laprssi.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

import billing.BillingService;
import timingdevice.TimingDeviceServer;

/**
 * Device and Race tabs, the debug log file and the full-version offer, as the app runs them.
 */
public class TabsBillingLogTest extends AppTestBase {

    @Test
    public void deviceTabShowsTilesAndItsSwitchDeactivatesAndActivates() throws Exception {
        app.setFullVersion(true);
        TimingDeviceServer ring = wifi(2);
        RecyclerView tiles = activity.findViewById(R.id.deviceRecyclerView);
        // Waiting for the switch to show checked makes the first tap a switch-off: device 1 then
        // reports status 3, and the second tap brings it back to 0.
        waitFor(() -> tiles.getChildCount() == 2 && tileSwitch(tiles).isChecked());
        assertEquals("Device 2", ((TextView) tiles.getChildAt(1).findViewById(R.id.deviceTitle)).getText().toString());

        tap(tileSwitch(tiles));
        waitFor(() -> ring.device(1).status == 3);
        tap(tileSwitch(tiles));
        waitFor(() -> ring.device(1).status == 0);
        // Only the tapped tile's device changes; device 2 keeps status 0 throughout.
        assertEquals(0, ring.device(2).status);
    }

    /**
     * Always the first tile, which holds device 1, since the second tile is titled "Device 2".
     */
    private static SwitchCompat tileSwitch(RecyclerView tiles) {
        return tiles.getChildAt(0).findViewById(R.id.deviceEnableSwitch);
    }

    private static void tap(SwitchCompat view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    @Test
    public void raceTabRanksByLapsAndMarksTheFastestLap() throws Exception {
        app.setFullVersion(true);
        TimingDeviceServer ring = wifi(2);
        // With no minimum lap time, passes only a hundred or so milliseconds apart still count as
        // laps.
        ring.device(1).minimumLapTime = 0;
        ring.device(2).minimumLapTime = 0;
        menu(R.id.action_timer_start);
        waitFor(() -> ring.device(2).timerStatus == 1);
        // Device 2 passes once up front, so after the loop device 1 has two laps and device 2 has
        // one, putting device 1 ahead on laps.
        ring.pass(2);
        for (int lap = 1; lap <= 2; lap++) {
            Thread.sleep(100);
            ring.pass(1);
            // Copied because the lambda below needs an effectively final variable; each lap is
            // awaited in the app before the next pass, so the count climbs 1 then 2.
            int laps = lap;
            waitFor(() -> service.getDeviceById(1).getLaps().size() == laps);
        }
        waitFor(() -> service.getDeviceById(2).getLaps().size() == 1);

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(MainActivity.TAB_RACE);
        RecyclerView races = activity.findViewById(R.id.raceRecyclerView);
        waitFor(() -> races.getChildCount() == 2);
        // Position text follows the pilot name: device 1 first with two laps, device 2 second with
        // one.
        assertEquals("PILOT 1 1", tileText(races, 0, R.id.racePilotName) + " " + tileText(races, 0, R.id.racePosition));
        assertEquals("PILOT 2 2", tileText(races, 1, R.id.racePilotName) + " " + tileText(races, 1, R.id.racePosition));
        // Device 2's tile uses the fastest-lap wording with its lap number 1, while device 1's
        // tile uses the best-lap wording for its own quicker lap.
        assertEquals(activity.getString(R.string.race_fastest_lap, Util.formatLapTime(ring.device(2).laps.get(0)), 1),
                tileText(races, 1, R.id.raceBestLapTime));
        // Lap numbers are 1-based, hence indexOf + 1; for example laps [130, 110] give best 110 as
        // lap 2.
        int best = Math.min(ring.device(1).laps.get(0), ring.device(1).laps.get(1));
        assertEquals(activity.getString(R.string.race_best_lap, Util.formatLapTime(best), ring.device(1).laps.indexOf(best) + 1),
                tileText(races, 0, R.id.raceBestLapTime));
    }

    private static String tileText(RecyclerView list, int tile, int id) {
        return ((TextView) list.getChildAt(tile).findViewById(id)).getText().toString();
    }

    @Test
    public void debugLogFileIsWrittenOnlyWithTheSettingOn() throws Exception {
        // The log goes to the app's external files directory, and with the setting off, connecting
        // writes nothing there.
        File log = new File(app.getExternalFilesDir(null), "pidflightlap.log");
        wifi(1);
        assertFalse(log.exists());

        // commit() writes synchronously, so the setting is on before disconnect logs; only later
        // messages reach the file, which the missing "Found device" line from discovery confirms.
        app.getPreferences().edit().putBoolean("debugEnableLog", true).commit();
        service.disconnect();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each line is a millisecond timestamp, then level letter and tag, then the message with
        // the server's port.
        assertTrue(text, Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} "
                + "I/TcpConnectionAdapter: Disconnected from 127\\.0\\.0\\.1:\\d+$").matcher(text).find());
        assertFalse(text, text.contains("Found device"));
    }

    @Test
    public void fullVersionOfferAnswersUnpaidAndTheAppStaysFree() {
        // The offer needs no connection, only the started activity.
        startMain();
        View offer = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentBilling).getView();
        TextView text = offer.findViewById(R.id.billingText);
        assertEquals(View.VISIBLE, offer.getVisibility());

        // With nothing armed, BillingService answers unpaid: the text changes, but the offer stays
        // visible and the app stays free.
        offer.findViewById(R.id.billingBuy).performClick();
        assertEquals(activity.getString(R.string.billing_unpaid), text.getText().toString());
        assertFalse(app.isFullVersion());
        assertEquals(View.VISIBLE, offer.getVisibility());

        // Arms only the next purchase; BillingService clears the flag as it answers, so a later
        // buy would be unpaid again.
        BillingService.completeNextPurchaseForTest();
        offer.findViewById(R.id.billingBuy).performClick();
        assertTrue(app.isFullVersion());
        assertEquals(View.GONE, offer.getVisibility());
    }
}

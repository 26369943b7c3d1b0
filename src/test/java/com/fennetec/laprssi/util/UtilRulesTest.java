/*
 * Checks Util.map and Util.formatLapTime on edge values, and RaceStatistic's standings. For the
 * standings, a Capture subscriber on the default EventBus reads the races that crunch() posts in a
 * RaceStatisticEvent. It is unregistered in finally, so later tests get no events.
 */
package com.fennetec.laprssi.util;

import static org.junit.Assert.assertEquals;

import com.fennetec.laprssi.events.RaceStatisticEvent;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.msp.models.Lap;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

/**
 * Rules of Util's number helpers and of the race standings.
 */
public class UtilRulesTest {

    @Test
    public void mapReachesTheOutBoundsAndHandlesAnEmptyInRange() {
        assertEquals(0, Util.map(100, 100, 200, 0, 100));
        assertEquals(50, Util.map(150, 100, 200, 0, 100));
        assertEquals(100, Util.map(200, 100, 200, 0, 100));
        // An empty in range gives the lowest out value rather than dividing by zero: 0..0 gives 0
        // and 140..140 gives 10.
        assertEquals(0, Util.map(0, 0, 0, 0, 100));
        assertEquals(10, Util.map(140, 140, 140, 10, 100));
    }

    @Test
    public void formatLapTimeShowsSecondsWithMilliseconds() {
        // Input is milliseconds; the fraction always has three digits, so 5 gives 0.005.
        assertEquals("83.456", Util.formatLapTime(83456));
        assertEquals("0.005", Util.formatLapTime(5));
        assertEquals("120.000", Util.formatLapTime(120000));
    }

    @Test
    public void racesRankByLapsThenTotalTimeAndOnlyTheQuickestLapIsFastest() {
        Device a = device(1, Device.DEVICE_IDLE, 20000, 10000);
        Device b = device(2, Device.DEVICE_TIMING, 12000, 13000);
        Device c = device(3, Device.DEVICE_IDLE, 9000, 30000, 30000);
        // The inactive device is left out, hence five races from six devices.
        Device inactive = device(4, Device.DEVICE_INACTIVE, 1000);
        Device noLaps = device(5, Device.DEVICE_IDLE);
        Device noLapsToo = device(6, Device.DEVICE_IDLE);
        Capture capture = new Capture();
        EventBus.getDefault().register(capture);
        try {
            new RaceStatistic().crunch(Arrays.asList(a, b, c, inactive, noLaps, noLapsToo));
        } finally {
            EventBus.getDefault().unregister(capture);
        }

        List<RaceStatistic.Race> races = capture.races;
        assertEquals(5, races.size());
        StringBuilder standings = new StringBuilder();
        for (RaceStatistic.Race r : races) {
            standings.append(r.position).append(':').append(r.device.getId()).append(r.fastest ? "* " : " ")
                    .append(r.currentLapNumber).append('/').append(r.currentLapTime).append(' ')
                    .append(r.bestLapNumber).append('/').append(r.bestLapTime).append(' ').append(r.totalLapsTime).append(", ");
        }
        // c leads on 3 laps. a and b tie on 2, and b wins with less total time, 25000 against
        // 30000. c's 9000 is the quickest lap overall, so only c is starred. a's best is its lap
        // 2, and devices with no laps show zeros, in input order.
        assertEquals("1:3* 3/30000 1/9000 69000, 2:2 2/13000 1/12000 25000, 3:1 2/10000 2/10000 30000, "
                + "4:5 0/0 0/0 0, 5:6 0/0 0/0 0, ", standings.toString());
    }

    private static Device device(int id, int status, int... lapTimes) {
        Device device = new Device(id);
        device.setDeviceStatus(status);
        for (int i = 0; i < lapTimes.length; i++) {
            // Lap numbers start at 1.
            device.getLaps().add(new Lap(device, i + 1, lapTimes[i], 0, 0));
        }
        return device;
    }

    public static class Capture {
        List<RaceStatistic.Race> races;

        @Subscribe
        public void onRaceStatisticEvent(RaceStatisticEvent event) {
            races = event.races;
        }
    }
}

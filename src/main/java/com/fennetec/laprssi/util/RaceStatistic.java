package com.fennetec.laprssi.util;

import com.fennetec.laprssi.events.RaceStatisticEvent;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.msp.models.Lap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds the race standings from the devices' laps and posts them as a RaceStatisticEvent.
 */
public class RaceStatistic {

    /**
     * Standing of one device. Times are in milliseconds; a device without laps has zeros.
     */
    public static class Race {
        public Device device;
        /** 1 = most laps; equal lap counts are ranked by the lower total time. */
        public int position;
        private int lapCount;
        public int currentLapNumber;
        public int currentLapTime;
        public int bestLapNumber;
        public int bestLapTime;
        public int totalLapsTime;
        /** True only for the race holding the quickest lap of all. */
        public boolean fastest;

        public Race(Device device) {
            this.device = device;
            for (Lap lap : device.getLaps()) {
                lapCount++;
                totalLapsTime += lap.time;
                // Laps are kept in the order they came in, so the last one is the latest.
                currentLapNumber = lap.number;
                currentLapTime = lap.time;
                if (bestLapNumber == 0 || lap.time < bestLapTime) {
                    bestLapNumber = lap.number;
                    bestLapTime = lap.time;
                }
            }
        }
    }

    /**
     * One race per active device, sorted by position. The sort is stable, so complete ties keep
     * device order.
     */
    public void crunch(List<Device> devices) {
        List<Race> races = new ArrayList<>();
        Race fastest = null;
        for (Device device : devices) {
            if (device.isActive()) {
                Race race = new Race(device);
                if (race.lapCount > 0 && (fastest == null || race.bestLapTime < fastest.bestLapTime)) {
                    fastest = race;
                }
                races.add(race);
            }
        }
        if (fastest != null) {
            fastest.fastest = true;
        }

        Collections.sort(races, new Comparator<Race>() {
            @Override
            public int compare(Race left, Race right) {
                if (left.lapCount != right.lapCount) {
                    return right.lapCount - left.lapCount;
                }
                return Integer.compare(left.totalLapsTime, right.totalLapsTime);
            }
        });
        for (int i = 0; i < races.size(); i++) {
            races.get(i).position = i + 1;
        }

        EventBus.getDefault().post(new RaceStatisticEvent(races));
    }
}

package com.fennetec.laprssi.events;

import com.fennetec.laprssi.util.RaceStatistic;

import java.util.List;

/**
 * Posted by RaceStatistic.crunch with one race per active device, sorted by position.
 */
public class RaceStatisticEvent {
    public final List<RaceStatistic.Race> races;

    public RaceStatisticEvent(List<RaceStatistic.Race> races) {
        this.races = races;
    }
}

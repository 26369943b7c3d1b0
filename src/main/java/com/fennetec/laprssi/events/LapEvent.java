package com.fennetec.laprssi.events;

/**
 * Posted by the service when a new lap is recorded or the laps are cleared; receivers read the
 * laps from the devices themselves.
 */
public class LapEvent {
}

package com.fennetec.laprssi.util;

import android.content.Context;
import android.os.Build;

import com.fennetec.laprssi.R;
import com.fennetec.laprssi.msp.models.Device;

import java.util.Locale;

/**
 * Static helpers for texts and numbers shown on screen.
 */
public class Util {

    /**
     * True when running on an Android emulator, whose hardware is goldfish or ranchu and whose
     * builds carry generic or emulator names.
     */
    public static boolean isEmulator() {
        return Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }

    /**
     * Text of a Device.DEVICE_* status; any unknown value reads as inactive.
     */
    public static String getDeviceStatus(Context context, int deviceStatus) {
        switch (deviceStatus) {
            case Device.DEVICE_IDLE:
                return context.getString(R.string.device_status_idle);
            case Device.DEVICE_TIMING:
                return context.getString(R.string.device_status_timing);
            case Device.DEVICE_CALIBRATING:
                return context.getString(R.string.device_status_calibrating);
            default:
                return context.getString(R.string.device_status_inactive);
        }
    }

    /**
     * Text of a Device.TIMER_* status; any unknown value reads as waiting.
     */
    public static String getTimeStatus(Context context, int timerStatus) {
        switch (timerStatus) {
            case Device.TIMER_START:
                return context.getString(R.string.timer_status_started);
            case Device.TIMER_STOP:
                return context.getString(R.string.timer_status_stopped);
            default:
                return context.getString(R.string.timer_status_waiting);
        }
    }

    /**
     * Name of a channel frequency (MHz). R.array.channel and R.array.channel_names are paired by
     * index; a frequency not in the list is shown as its number.
     */
    public static String getChannelName(Context context, int channel) {
        String[] channels = context.getResources().getStringArray(R.array.channel);
        String[] channelNames = context.getResources().getStringArray(R.array.channel_names);
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].equals(String.valueOf(channel))) {
                return channelNames[i];
            }
        }
        return String.valueOf(channel);
    }

    /**
     * Maps value linearly from inMin..inMax onto outMin..outMax in integer arithmetic, e.g.
     * 150 in 100..200 onto 0..100 gives 50. An empty input range (inMin == inMax, as on a new
     * device) gives outMin.
     */
    public static int map(int value, int inMin, int inMax, int outMin, int outMax) {
        if (inMin == inMax) {
            return outMin;
        }
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    /**
     * Lap time in milliseconds as seconds with three decimals, e.g. 83456 gives "83.456". The
     * unit is left to the caller.
     */
    public static String formatLapTime(int milliseconds) {
        return String.format(Locale.US, "%d.%03d", milliseconds / 1000, milliseconds % 1000);
    }
}

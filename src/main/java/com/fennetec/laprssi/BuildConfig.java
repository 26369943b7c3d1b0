package com.fennetec.laprssi;

/**
 * Build constants. This is a release build, so the purchase check in PidFlightLapApplication
 * stays in force.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}

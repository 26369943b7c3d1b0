// Stand-in for the chart library's colour helper (MPAndroidChart ColorTemplate), which no reachable
// registry serves.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /**
     * Opaque colour of a "#RRGGBB" string.
     */
    public static int rgb(String hex) {
        return Color.parseColor(hex);
    }
}

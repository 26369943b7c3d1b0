// Stand-in for the chart library's y axis (MPAndroidChart YAxis), which no reachable registry
// serves: a fixed range. LineChart scales the lines to the left axis and labels its ends.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    private float axisMinimum;
    private float axisMaximum;

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }
}

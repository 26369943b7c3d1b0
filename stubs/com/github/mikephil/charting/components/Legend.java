// Stand-in for the chart library's legend (MPAndroidChart Legend), which no reachable registry
// serves. LineChart draws the data set labels with its typeface while it is enabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

// Stand-in for the chart library's x axis (MPAndroidChart XAxis), which no reachable registry
// serves. LineChart draws it as a base line while it is enabled.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}

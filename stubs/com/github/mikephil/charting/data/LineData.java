// Stand-in for the chart library's chart data (MPAndroidChart LineData), which no reachable
// registry serves: the line sets and the x range of their entries.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();
    private float xMin;
    private float xMax;

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Returns the first set with the label, or null.
     */
    public LineDataSet getDataSetByLabel(String label, boolean ignorecase) {
        for (LineDataSet dataSet : dataSets) {
            if (ignorecase ? label.equalsIgnoreCase(dataSet.getLabel()) : label.equals(dataSet.getLabel())) {
                return dataSet;
            }
        }
        return null;
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    /**
     * Counts the entries of all sets together.
     */
    public int getEntryCount() {
        int count = 0;
        for (LineDataSet dataSet : dataSets) {
            count += dataSet.getEntryCount();
        }
        return count;
    }

    /**
     * Recomputes the x range after entries were added.
     */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        for (LineDataSet dataSet : dataSets) {
            for (Entry entry : dataSet.getValues()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
            }
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }
}

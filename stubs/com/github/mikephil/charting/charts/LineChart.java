// Stand-in for the chart library's line chart view (MPAndroidChart LineChart), which no reachable
// registry serves. It keeps what it is given and draws each data set as a line in its colour,
// scaled to the left axis range and the visible x range.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Extends View, while MPAndroidChart's charts extend ViewGroup.
 */
public class LineChart extends View {
    private final ComponentBase description = new ComponentBase();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawGridBackground = true;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewX = Float.MAX_VALUE;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().density);
    }

    /**
     * The description has no text here; only its enabled flag is kept.
     */
    public ComponentBase getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        data.notifyDataChanged();
        invalidate();
    }

    /**
     * The stand-in has no touch handling, so there is nothing to drag or scale.
     */
    public void setDragEnabled(boolean dragEnabled) {
    }

    /**
     * Ignored here, as is setDragEnabled; in MPAndroidChart both turn touch scaling and dragging
     * on or off.
     */
    public void setScaleEnabled(boolean scaleEnabled) {
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * At most this many x units are shown at once.
     */
    public void setVisibleXRangeMaximum(float visibleXRangeMaximum) {
        this.visibleXRangeMaximum = visibleXRangeMaximum;
        invalidate();
    }

    /**
     * The visible range ends at x, or at the last entry when x lies beyond it.
     */
    public void moveViewToX(float x) {
        // Here x is where the visible range ends, clamped to the last entry in onDraw, whereas
        // MPAndroidChart's moveViewToX puts the left side of the viewport at x.
        viewX = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawGridBackground) {
            canvas.drawColor(Color.rgb(240, 240, 240));
        }
        if (data == null) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float right = Math.min(viewX, data.getXMax());
        float left = Math.max(data.getXMin(), right - visibleXRangeMaximum);
        float xScale = width / Math.max(right - left, 1f);
        float yScale = height / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum());
        float legendX = width / 2;
        for (LineDataSet dataSet : data.getDataSets()) {
            paint.setColor(dataSet.getColor());
            paint.setStrokeWidth(dataSet.getLineWidth());
            float lastX = 0;
            float lastY = 0;
            boolean first = true;
            for (Entry entry : dataSet.getValues()) {
                if (entry.getX() < left || entry.getX() > right) {
                    continue;
                }
                float x = (entry.getX() - left) * xScale;
                float y = height - (entry.getY() - axisLeft.getAxisMinimum()) * yScale;
                if (!first) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                if (dataSet.isDrawCirclesEnabled()) {
                    canvas.drawCircle(x, y, 2 * dataSet.getLineWidth(), paint);
                }
                if (dataSet.isDrawValuesEnabled()) {
                    canvas.drawText(String.valueOf(entry.getY()), x, y, paint);
                }
                lastX = x;
                lastY = y;
                first = false;
            }
            if (legend.isEnabled()) {
                paint.setTypeface(legend.getTypeface());
                canvas.drawText(dataSet.getLabel(), legendX, height - paint.descent(), paint);
                legendX += paint.measureText(dataSet.getLabel() + "  ");
            }
        }
        paint.setColor(Color.DKGRAY);
        if (xAxis.isEnabled()) {
            canvas.drawLine(0, height, width, height, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setTypeface(axisLeft.getTypeface());
            canvas.drawText(String.valueOf(axisLeft.getAxisMaximum()), 0, -paint.ascent(), paint);
            canvas.drawText(String.valueOf(axisLeft.getAxisMinimum()), 0, height - paint.descent(), paint);
        }
    }
}

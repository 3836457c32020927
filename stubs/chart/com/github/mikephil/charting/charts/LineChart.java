/*
 * Grid, border, drag, scale and pinch settings do nothing here, unlike in the library chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Stand-in for the chart library's line chart (MPAndroidChart is not served): it draws each data
 * set as plain straight lines within the Y axis range, marks the selected point, and reports a
 * tapped point, or a tap beside the points, to the selection listener.
 */
public class LineChart extends View {

    private final ComponentBase description = new ComponentBase();
    private final ComponentBase xAxis = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private OnChartValueSelectedListener listener;
    private Entry highlighted;
    private float offset;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean draw) {
    }

    public void setDrawBorders(boolean draw) {
    }

    /** Space around the plot: left, top, right, bottom; the stand-in keeps the largest. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        // The library pads each side by its own offset; here all four sides get the largest, so
        // (10, 20, 10, 40) pads every side by 40.
        offset = Math.max(Math.max(left, top), Math.max(right, bottom));
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getXAxis() {
        return xAxis;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        setClickable(enabled);
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    /** Clears the data. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public Entry getHighlighted() {
        return highlighted;
    }

    /** Selects the point of the data set nearest to x, and tells the listener. */
    public void highlightValue(float x, int dataSetIndex) {
        // An out-of-range index leaves the selection as it is here, whereas the library clears the
        // highlight.
        if (data == null || dataSetIndex >= data.getDataSetCount()) {
            return;
        }
        Entry nearest = null;
        for (Entry entry : data.getDataSets().get(dataSetIndex).getEntries()) {
            if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x)) {
                nearest = entry;
            }
        }
        highlighted = nearest;
        invalidate();
        if (nearest != null && listener != null) {
            listener.onValueSelected(nearest, new Highlight(nearest.getX(), dataSetIndex));
        }
    }

    /** Sets the selection to these points; null clears it. The listener is not told. */
    public void highlightValues(Highlight[] highlights) {
        highlighted = null;
        if (highlights != null && highlights.length > 0 && data != null) {
            // Only the first highlight is kept, and only an entry with exactly that x; the library
            // keeps every highlight it is given.
            for (Entry entry : data.getDataSets().get(highlights[0].dataSetIndex).getEntries()) {
                if (entry.getX() == highlights[0].x) {
                    highlighted = entry;
                }
            }
        }
        invalidate();
    }

    private float minX() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                min = Math.min(min, entry.getX());
            }
        }
        return min;
    }

    private float maxX() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                max = Math.max(max, entry.getX());
            }
        }
        return max;
    }

    private float screenX(float x) {
        float span = Math.max(maxX() - minX(), 1e-6f);
        return offset + (x - minX()) / span * (getWidth() - 2 * offset);
    }

    private float screenY(float y) {
        float min = axisLeft.getMinimum() != null ? axisLeft.getMinimum() : data.getYMin();
        float max = axisLeft.getMaximum() != null ? axisLeft.getMaximum() : data.getYMax();
        float span = Math.max(max - min, 1e-6f);
        return getHeight() - offset - (y - min) / span * (getHeight() - 2 * offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        // Straight lines only, each set scaled to the left axis: mode, circles, values and axis
        // dependency are ignored, and the selection shows as a red circle rather than the
        // library's highlight lines.
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            for (int n = 1; n < entries.size(); n++) {
                canvas.drawLine(screenX(entries.get(n - 1).getX()), screenY(entries.get(n - 1).getY()),
                        screenX(entries.get(n).getX()), screenY(entries.get(n).getY()), paint);
            }
        }
        if (highlighted != null) {
            paint.setColor(Color.RED);
            canvas.drawCircle(screenX(highlighted.getX()), screenY(highlighted.getY()), 8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || data == null || data.getDataSetCount() == 0) {
            return true;
        }
        Entry nearest = null;
        for (Entry entry : data.getDataSets().get(0).getEntries()) {
            if (nearest == null || Math.abs(screenX(entry.getX()) - event.getX()) < Math.abs(screenX(nearest.getX()) - event.getX())) {
                nearest = entry;
            }
        }
        if (nearest != null && Math.abs(screenX(nearest.getX()) - event.getX()) <= 48) {
            highlightValue(nearest.getX(), 0);
        } else {
            highlighted = null;
            invalidate();
            if (listener != null) {
                listener.onNothingSelected();
            }
        }
        return true;
    }
}

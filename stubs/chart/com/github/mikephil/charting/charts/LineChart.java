package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.c.ComponentBase;
import com.github.mikephil.charting.c.i;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.k;
import com.github.mikephil.charting.data.l;
import com.github.mikephil.charting.g.d;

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
    private final i axisLeft = new i();
    private final i axisRight = new i();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private k data;
    private d listener;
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
    public void b(float left, float top, float right, float bottom) {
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

    public i getAxisLeft() {
        return axisLeft;
    }

    public i getAxisRight() {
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

    public void setOnChartValueSelectedListener(d listener) {
        this.listener = listener;
    }

    public k getData() {
        return data;
    }

    public void setData(k data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    /** Clears the data. */
    public void u() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public Entry getHighlighted() {
        return highlighted;
    }

    /** Selects the point of the data set nearest to x, and tells the listener. */
    public void a(float x, int dataSetIndex) {
        if (data == null || dataSetIndex >= data.d()) {
            return;
        }
        Entry nearest = null;
        for (Entry entry : data.getDataSets().get(dataSetIndex).getEntries()) {
            if (nearest == null || Math.abs(entry.i() - x) < Math.abs(nearest.i() - x)) {
                nearest = entry;
            }
        }
        highlighted = nearest;
        invalidate();
        if (nearest != null && listener != null) {
            listener.a(nearest, new com.github.mikephil.charting.e.d(nearest.i(), dataSetIndex));
        }
    }

    /** Sets the selection to these points; null clears it. The listener is not told. */
    public void a(com.github.mikephil.charting.e.d[] highlights) {
        highlighted = null;
        if (highlights != null && highlights.length > 0 && data != null) {
            for (Entry entry : data.getDataSets().get(highlights[0].dataSetIndex).getEntries()) {
                if (entry.i() == highlights[0].x) {
                    highlighted = entry;
                }
            }
        }
        invalidate();
    }

    private float minX() {
        float min = Float.MAX_VALUE;
        for (l set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                min = Math.min(min, entry.i());
            }
        }
        return min;
    }

    private float maxX() {
        float max = -Float.MAX_VALUE;
        for (l set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                max = Math.max(max, entry.i());
            }
        }
        return max;
    }

    private float screenX(float x) {
        float span = Math.max(maxX() - minX(), 1e-6f);
        return offset + (x - minX()) / span * (getWidth() - 2 * offset);
    }

    private float screenY(float y) {
        float min = axisLeft.getMinimum() != null ? axisLeft.getMinimum() : data.e();
        float max = axisLeft.getMaximum() != null ? axisLeft.getMaximum() : data.f();
        float span = Math.max(max - min, 1e-6f);
        return getHeight() - offset - (y - min) / span * (getHeight() - 2 * offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.d() == 0) {
            return;
        }
        for (l set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            for (int n = 1; n < entries.size(); n++) {
                canvas.drawLine(screenX(entries.get(n - 1).i()), screenY(entries.get(n - 1).b()),
                        screenX(entries.get(n).i()), screenY(entries.get(n).b()), paint);
            }
        }
        if (highlighted != null) {
            paint.setColor(Color.RED);
            canvas.drawCircle(screenX(highlighted.i()), screenY(highlighted.b()), 8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || data == null || data.d() == 0) {
            return true;
        }
        Entry nearest = null;
        for (Entry entry : data.getDataSets().get(0).getEntries()) {
            if (nearest == null || Math.abs(screenX(entry.i()) - event.getX()) < Math.abs(screenX(nearest.i()) - event.getX())) {
                nearest = entry;
            }
        }
        if (nearest != null && Math.abs(screenX(nearest.i()) - event.getX()) <= 48) {
            a(nearest.i(), 0);
        } else {
            highlighted = null;
            invalidate();
            if (listener != null) {
                listener.a();
            }
        }
        return true;
    }
}

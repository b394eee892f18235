// Stand-in for MPAndroidChart's Chart (library not served): a View that keeps its data, settings and listener and draws plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart extends ViewGroup {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    private ChartData<?> data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;
    private float extraLeft, extraTop, extraRight, extraBottom;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    /** May be called off the main thread: the redraw is posted. */
    public void setData(ChartData<?> data) {
        this.data = data;
        postInvalidate();
    }

    public ChartData<?> getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Extra room around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
        postInvalidate();
    }

    public void setExtraRightOffset(float offset) {
        extraRight = offset;
        postInvalidate();
    }

    /** Shows the data; this plain stand-in draws it at once instead of growing it in. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /**
     * Selects the entry the highlight names, as a tap on it would. With callListener the listener
     * hears of it: onValueSelected with that entry, or onNothingSelected when it names none.
     */
    public void highlightValue(Highlight highlight, boolean callListener) {
        // This stub keeps no record of the selection and draws no highlight, unlike
        // MPAndroidChart, which stores it and marks the entry on the chart.
        Entry e = highlight == null || data == null ? null : data.getEntryForHighlight(highlight);
        if (callListener && listener != null) {
            if (e == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(e, highlight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextAlign(Paint.Align.LEFT);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(12 * density);
            canvas.drawText("No chart data available.", 8 * density, getHeight() / 2f, paint);
            return;
        }
        float pad = 8 * density;
        RectF area = new RectF(getPaddingLeft() + pad + extraLeft * density, getPaddingTop() + pad + extraTop * density,
                getWidth() - getPaddingRight() - pad - extraRight * density, getHeight() - getPaddingBottom() - pad - extraBottom * density);
        // Legend: a pie lists its slices, other charts their data sets.
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (DataSet<?> set : data.getDataSets()) {
            for (int i = 0; legend.isEnabled() && i < (data instanceof PieData ? set.getEntryCount() : 1); i++) {
                labels.add(data instanceof PieData ? ((PieEntry) set.getEntryForIndex(i)).getLabel() : set.getLabel());
                colors.add(set.getColor(i));
            }
        }
        float size = legend.getTextSize() * density, line = size * 1.6f, width = 0, height = 0;
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        paint.setTextSize(size);
        for (String label : labels) {
            float w = size * 1.5f + paint.measureText(String.valueOf(label));
            width = vertical ? Math.max(width, w) : width + w + size;
            height = vertical ? height + line : line;
        }
        float left = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? area.left
                : legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ? area.right - width : area.centerX() - width / 2;
        float top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? area.top
                : legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM ? area.bottom - height : area.centerY() - height / 2;
        if (!labels.isEmpty() && !legend.isDrawInsideEnabled()) {
            if (vertical && legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                area.left += width;
            } else if (vertical && legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
                area.right -= width;
            } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                area.top += height;
            } else {
                area.bottom -= height;
            }
        }
        drawChart(canvas, area);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawRect(left, top + (line - size) / 2, left + size, top + (line + size) / 2, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(labels.get(i)), left + size * 1.5f, top + line / 2 + size / 3, paint);
            if (vertical) {
                top += line;
            } else {
                left += size * 2.5f + paint.measureText(String.valueOf(labels.get(i)));
            }
        }
    }

    /** Draws the data into the area left after the offsets and the legend. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** Draws a value centred at x with its baseline at y, as the data says values look. */
    protected void drawValue(Canvas canvas, float value, float x, float y) {
        paint.setColor(data.getValueTextColor());
        paint.setTextSize(data.getValueTextSize() * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(data.getValueFormatter().getFormattedValue(value), x, y, paint);
    }
}

// Stand-in for MPAndroidChart's BarLineChartBase (library not served): x axis, two y axes and the plot area they span.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.ChartData;

public abstract class BarLineChartBase extends Chart {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(AxisDependency.LEFT), axisRight = new YAxis(AxisDependency.RIGHT);
    private RectF plot;
    private float xMin, xMax;
    private final float[] yMin = new float[2], yMax = new float[2];

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    /** Whether the value axes always take in 0, as bars grow from it. */
    protected abstract boolean fromZero();

    /** Draws the data sets, placed with px and py. */
    protected abstract void drawDataSets(Canvas canvas);

    protected float px(float x) {
        return plot.left + (x - xMin) / (xMax - xMin) * plot.width();
    }

    protected float py(float y, AxisDependency axis) {
        int i = axis.ordinal();
        return plot.bottom - (y - yMin[i]) / (yMax[i] - yMin[i]) * plot.height();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        ChartData<?> data = getData();
        // The x range always gets half a unit of room on each side, unlike MPAndroidChart, which
        // by default adds none.
        xMin = data.getXMin() - 0.5f;
        xMax = data.getXMax() + 0.5f;
        for (int i = 0; i < 2; i++) {
            AxisDependency own = AxisDependency.values()[i], other = AxisDependency.values()[1 - i];
            // An axis with no data set of its own follows the other one.
            AxisDependency axis = data.getYMin(own) <= data.getYMax(own) ? own : other;
            yMin[i] = data.getYMin(axis);
            yMax[i] = data.getYMax(axis);
            // No margin is added at either end, unlike MPAndroidChart's YAxis, which by default
            // adds 10% of the range at the top and at the bottom.
            if (!(yMin[i] <= yMax[i])) {
                yMin[i] = 0;
                yMax[i] = 1;
            }
            if (fromZero()) {
                yMin[i] = Math.min(yMin[i], 0);
                yMax[i] = Math.max(yMax[i], 0);
            }
            if (yMax[i] == yMin[i]) {
                yMax[i] = yMin[i] + 1;
            }
        }
        paint.setTextSize(xAxis.getTextSize() * density);
        float text = paint.getTextSize();
        plot = new RectF(area);
        // Room above the highest value for its text.
        plot.top += Math.max(text, data.getValueTextSize() * density) * 1.5f;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            plot.bottom -= xAxis.getLabelRotationAngle() == 0 ? text * 1.5f : text * 4;
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            plot.left += yLabelWidth(axisLeft);
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            plot.right -= yLabelWidth(axisRight);
        }
        paint.setStrokeWidth(1);
        // Y axes: four steps each, grid lines from the left one unless it is off.
        for (YAxis axis : new YAxis[] {axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean left = axis == axisLeft;
            int i = axis.getAxisDependency().ordinal();
            paint.setColor(Color.GRAY);
            canvas.drawLine(left ? plot.left : plot.right, plot.top, left ? plot.left : plot.right, plot.bottom, paint);
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            // This always draws five labels at four equal steps, not MPAndroidChart's rounded
            // intervals from a default label count of six.
            for (int step = 0; step <= 4; step++) {
                float value = yMin[i] + (yMax[i] - yMin[i]) * step / 4, y = py(value, axis.getAxisDependency());
                paint.setColor(Color.LTGRAY);
                // The right axis draws grid lines only when the left axis is off, unlike
                // MPAndroidChart, which draws them for every enabled axis that has them on.
                if (axis.isDrawGridLinesEnabled() && (left || !axisLeft.isEnabled())) {
                    canvas.drawLine(plot.left, y, plot.right, y, paint);
                }
                paint.setColor(Color.DKGRAY);
                if (axis.isDrawLabelsEnabled()) {
                    canvas.drawText(axis.getValueFormatter().getFormattedValue(value), left ? plot.left - 4 : plot.right + 4, y + text / 3, paint);
                }
            }
        }
        // X axis: a label every whole step, or every granularity step while that is enabled.
        if (xAxis.isEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            float step = xAxis.isGranularityEnabled() ? Math.max(1, xAxis.getGranularity()) : 1;
            paint.setTextAlign(xAxis.getLabelRotationAngle() < 0 ? Paint.Align.RIGHT : xAxis.getLabelRotationAngle() > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
            for (float x = (float) Math.ceil(xMin); x <= xMax; x += step) {
                paint.setColor(Color.LTGRAY);
                if (xAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(px(x), plot.top, px(x), plot.bottom, paint);
                }
                paint.setColor(Color.DKGRAY);
                if (xAxis.isDrawLabelsEnabled()) {
                    canvas.save();
                    canvas.rotate(xAxis.getLabelRotationAngle(), px(x), plot.bottom + text * 1.2f);
                    canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), px(x), plot.bottom + text * 1.2f, paint);
                    canvas.restore();
                }
            }
        }
        drawDataSets(canvas);
    }

    private float yLabelWidth(YAxis axis) {
        int i = axis.getAxisDependency().ordinal();
        return 8 + Math.max(paint.measureText(axis.getValueFormatter().getFormattedValue(yMin[i])),
                paint.measureText(axis.getValueFormatter().getFormattedValue(yMax[i])));
    }
}

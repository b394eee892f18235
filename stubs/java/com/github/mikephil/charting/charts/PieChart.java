// Stand-in for MPAndroidChart's PieChart (library not served): each entry drawn as a slice of a circle.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart {
    private boolean drawCenterText = true, drawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This stand-in is given no centre text, so there is none to draw either way. */
    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = (PieDataSet) getData().getDataSetByIndex(0);
        float sum = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            sum += set.getEntryForIndex(i).getValue();
        }
        if (sum <= 0) {
            return;
        }
        boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        // Outside values take the room of the lines leading to them.
        float radius = Math.min(area.width(), area.height()) / 2 / (outside ? 1 + set.getValueLinePart1Length() : 1);
        float cx = area.centerX(), cy = area.centerY(), angle = -90;
        float gap = (float) Math.toDegrees(set.getSliceSpace() * density / radius);
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getValue() / sum * 360;
            paint.setColor(set.getColor(i));
            // Each slice is a full wedge with no centre hole, unlike MPAndroidChart, whose pie by
            // default leaves a hole of half the radius.
            canvas.drawArc(oval, angle + gap / 2, Math.max(0, sweep - gap), true, paint);
            float cos = (float) Math.cos(Math.toRadians(angle + sweep / 2)), sin = (float) Math.sin(Math.toRadians(angle + sweep / 2));
            float x = cx + cos * radius * 0.7f, y = cy + sin * radius * 0.7f;
            if (outside) {
                // A line from inside the slice out past its edge, then level to the value.
                float start = radius * set.getValueLinePart1OffsetPercentage() / 100, bend = radius * (1 + set.getValueLinePart1Length());
                x = cx + cos * bend + Math.signum(cos) * radius * set.getValueLinePart2Length();
                y = cy + sin * bend;
                paint.setColor(Color.DKGRAY);
                canvas.drawLine(cx + cos * start, cy + sin * start, cx + cos * bend, y, paint);
                canvas.drawLine(cx + cos * bend, y, x, y, paint);
            }
            drawValue(canvas, e.getValue(), x, y);
            if (drawEntryLabels && e.getLabel() != null) {
                boolean labelOutside = set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
                // Entry labels reuse the value colour and size that drawValue left on the paint;
                // MPAndroidChart draws them with their own paint, white by default.
                canvas.drawText(e.getLabel(), labelOutside ? x : cx + cos * radius * 0.5f,
                        labelOutside ? y + paint.getTextSize() : cy + sin * radius * 0.5f, paint);
            }
            angle += sweep;
        }
    }
}

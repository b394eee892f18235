// Stand-in for MPAndroidChart's BarChart (library not served): each entry drawn as a bar from 0.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fromZero() {
        return true;
    }

    @Override
    protected void drawDataSets(Canvas canvas) {
        for (DataSet<?> set : getData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float base = py(0, set.getAxisDependency()), top = py(e.getY(), set.getAxisDependency());
                paint.setColor(set.getColor(i));
                // Bars are always 0.8 wide, unlike MPAndroidChart, where BarData sets the width
                // (0.85 by default).
                canvas.drawRect(px(e.getX() - 0.4f), Math.min(base, top), px(e.getX() + 0.4f), Math.max(base, top), paint);
                drawValue(canvas, e.getY(), px(e.getX()), Math.min(base, top) - 4);
            }
        }
    }
}

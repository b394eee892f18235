// Stand-in for MPAndroidChart's LineChart (library not served): each data set drawn as a polyline with circles.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fromZero() {
        return false;
    }

    @Override
    protected void drawDataSets(Canvas canvas) {
        for (DataSet<?> set : getData().getDataSets()) {
            LineDataSet line = (LineDataSet) set;
            Path path = new Path();
            for (int i = 0; i < line.getEntryCount(); i++) {
                Entry e = line.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(px(e.getX()), py(e.getY(), line.getAxisDependency()));
                } else {
                    path.lineTo(px(e.getX()), py(e.getY(), line.getAxisDependency()));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getLineWidth() * density);
            paint.setColor(line.getColor(0));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            float radius = line.getCircleRadius() * density;
            // Circles are drawn for every entry here, with no check on whether drawing circles is
            // switched off for the data set, unlike MPAndroidChart, which then skips them.
            for (int i = 0; i < line.getEntryCount(); i++) {
                Entry e = line.getEntryForIndex(i);
                float x = px(e.getX()), y = py(e.getY(), line.getAxisDependency());
                paint.setColor(line.getCircleColor(i));
                canvas.drawCircle(x, y, radius, paint);
                if (line.isDrawCircleHoleEnabled()) {
                    paint.setColor(line.getCircleHoleColor());
                    canvas.drawCircle(x, y, radius / 2, paint);
                }
                drawValue(canvas, e.getY(), x, y - radius - 4);
            }
        }
    }
}

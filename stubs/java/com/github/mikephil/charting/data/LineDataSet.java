// Stand-in for MPAndroidChart's LineDataSet (library not served): a line with a circle at each point.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    /**
     * Defaults here are 1 dp lines and 4 dp circles; MPAndroidChart starts at 2.5 and 8.
     */
    private float lineWidth = 1f, circleRadius = 4f;
    private Integer circleColor;
    private int circleHoleColor = Color.WHITE;
    private boolean drawCircleHole = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** In dp. */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /** The circle colour set, else the line's colour. */
    public int getCircleColor(int index) {
        return circleColor != null ? circleColor : getColor(index);
    }

    public void setCircleHoleColor(int color) {
        circleHoleColor = color;
    }

    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }
}

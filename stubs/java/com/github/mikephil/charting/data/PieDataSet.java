// Stand-in for MPAndroidChart's PieDataSet (library not served): slices, their gaps and where values go.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    private float sliceSpace;
    private ValuePosition xValuePosition = ValuePosition.INSIDE_SLICE, yValuePosition = ValuePosition.INSIDE_SLICE;
    private float linePart1OffsetPercentage = 75f, linePart1Length = 0.3f, linePart2Length = 0.4f;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    /** Gap between slices, in dp. */
    public void setSliceSpace(float space) {
        // The library clamps the gap to 0..20 and converts it from dp to pixels before storing it;
        // here any value, even a negative one, is kept as given.
        sliceSpace = space;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** Where the slice's label goes. */
    public void setXValuePosition(ValuePosition position) {
        xValuePosition = position;
    }

    public ValuePosition getXValuePosition() {
        return xValuePosition;
    }

    /** Where the slice's value goes. */
    public void setYValuePosition(ValuePosition position) {
        yValuePosition = position;
    }

    public ValuePosition getYValuePosition() {
        return yValuePosition;
    }

    /** Where, in percent of the radius, the line to an outside value starts. */
    public void setValueLinePart1OffsetPercentage(float percent) {
        linePart1OffsetPercentage = percent;
    }

    public float getValueLinePart1OffsetPercentage() {
        return linePart1OffsetPercentage;
    }

    /** Length of the line's first, radial part, as a share of the radius. */
    public void setValueLinePart1Length(float length) {
        linePart1Length = length;
    }

    public float getValueLinePart1Length() {
        return linePart1Length;
    }

    /** Length of the line's second, level part, as a share of the radius. */
    public void setValueLinePart2Length(float length) {
        linePart2Length = length;
    }

    public float getValueLinePart2Length() {
        return linePart2Length;
    }
}

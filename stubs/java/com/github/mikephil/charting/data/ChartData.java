// Stand-in for MPAndroidChart's ChartData (library not served): a chart's data sets and how their values are shown.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets;
    private float valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };

    @SafeVarargs
    protected ChartData(T... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** Smallest x over all sets, or +infinity when there is no entry. */
    public float getXMin() {
        return extreme(null, true, true);
    }

    public float getXMax() {
        return extreme(null, true, false);
    }

    /** Smallest y of the sets drawn against the given axis, or +infinity when there is none. */
    public float getYMin(AxisDependency axis) {
        // When no set uses this axis, this stub returns infinity; MPAndroidChart falls back to the
        // other axis's minimum.
        return extreme(axis, false, true);
    }

    public float getYMax(AxisDependency axis) {
        return extreme(axis, false, false);
    }

    private float extreme(AxisDependency axis, boolean ofX, boolean min) {
        float result = min ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
        for (T set : dataSets) {
            if (axis != null && set.getAxisDependency() != axis) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float v = ofX ? e.getX() : e.getY();
                result = min ? Math.min(result, v) : Math.max(result, v);
            }
        }
        return result;
    }

    /** The entry at the highlight's x in the highlight's data set, or null. */
    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight.getDataSetIndex() < 0 || highlight.getDataSetIndex() >= dataSets.size()) {
            return null;
        }
        T set = dataSets.get(highlight.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Only an exact x match counts here, unlike MPAndroidChart, which takes the entry
            // closest to the highlight's x.
            if (set.getEntryForIndex(i).getX() == highlight.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}

// Stand-in for MPAndroidChart's DataSet and its base (library not served): entries, label, colours, axis.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis.AxisDependency;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private AxisDependency axisDependency = AxisDependency.LEFT;

    public DataSet(List<T> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<T>();
        this.label = label;
        colors.add(Color.rgb(64, 140, 210));
    }

    public int getEntryCount() {
        return entries.size();
    }

    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    public String getLabel() {
        return label;
    }

    public void setAxisDependency(AxisDependency dependency) {
        axisDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /** One colour for every entry. */
    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    /** Colours for the entries in turn, repeated when there are more entries. */
    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        // An empty colour list gives black here; MPAndroidChart takes the index modulo the list's
        // size, which throws on an empty list.
        return colors.isEmpty() ? Color.BLACK : colors.get(index % colors.size());
    }
}

// Stand-in for MPAndroidChart's PieData (library not served): one set of slices.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }

    /** A pie highlight's x is the slice's index. */
    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        int index = (int) highlight.getX();
        PieDataSet set = getDataSetByIndex(0);
        // An out-of-range index gives null here, where MPAndroidChart's lookup throws.
        return index >= 0 && index < set.getEntryCount() ? set.getEntryForIndex(index) : null;
    }
}

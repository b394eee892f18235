// Stand-in for MPAndroidChart's IndexAxisValueFormatter (library not served): x index -> label from an array.
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values;
    }

    /** Rounds to the nearest index; an index outside the array, or a null label, gives "". */
    @Override
    public String getFormattedValue(float value) {
        // The library gives "" for a fractional value; here 1.6 rounds up and gets the label at
        // index 2.
        int index = Math.round(value);
        return index >= 0 && index < values.length && values[index] != null ? values[index] : "";
    }
}

// Stand-in for MPAndroidChart's ValueFormatter (library not served): turns values into label text.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {
    /** Up to three decimals, none when whole: 3.0 gives "3" and 3.3119998 "3.312". */
    public String getFormattedValue(float value) {
        // The library's default is String.valueOf(value), which shows 3.0 as "3.0".
        return new DecimalFormat("0.###").format(value);
    }
}

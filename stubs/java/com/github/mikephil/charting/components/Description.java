// Stand-in for MPAndroidChart's Description (library not served): the chart's caption, only switched on or off here.
package com.github.mikephil.charting.components;

/**
 * Its text is never drawn here, unlike MPAndroidChart, which draws an enabled description in a
 * corner of the chart.
 */
public class Description extends ComponentBase {
}

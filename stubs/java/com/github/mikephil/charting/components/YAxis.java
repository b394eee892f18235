// Stand-in for MPAndroidChart's YAxis (library not served): the left or right value axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /** The y axis a data set is scaled against. */
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency dependency;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }
}

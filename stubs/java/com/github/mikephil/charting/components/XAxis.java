// Stand-in for MPAndroidChart's XAxis (library not served).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private float labelRotationAngle;

    /** In degrees, e.g. -45 slants the labels up to the right. */
    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}

// Stand-in for MPAndroidChart's ComponentBase (library not served): what every chart part shares.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** In dp. */
    public void setTextSize(float size) {
        // Kept in dp with no bounds; MPAndroidChart clamps it to 6 to 24 and stores pixels.
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}

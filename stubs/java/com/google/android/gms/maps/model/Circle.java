// Stand-in for Google Maps' Circle (renderer): a circle on the map that keeps its properties until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> layer;
    private LatLng center;
    private double radius;
    private boolean clickable;
    private Object tag;

    /** Made by GoogleMap.addCircle; layer is the map's circle list, which remove() leaves. */
    public Circle(List<Circle> layer, CircleOptions options) {
        this.layer = layer;
        this.center = options.center;
        this.radius = options.radius;
        // Fill colour, stroke colour and stroke width from the options are dropped, unlike the
        // real circle, which keeps them.
        this.clickable = options.clickable;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        layer.remove(this);
    }
}

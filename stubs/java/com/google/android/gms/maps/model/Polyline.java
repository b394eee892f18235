// Stand-in for Google Maps' Polyline (renderer): a line on the map that keeps the options it was added with until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> layer;
    private final List<LatLng> points;
    /**
     * Width and colour are fixed when the line is made. The library's Polyline can change them
     * with setWidth and setColor, and its points with setPoints; this stub has none of these.
     */
    private final float width;
    private final int color;

    /** Made by GoogleMap.addPolyline; later changes to the options don't reach this line. */
    public Polyline(List<Polyline> layer, PolylineOptions options) {
        this.layer = layer;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        layer.remove(this);
    }
}

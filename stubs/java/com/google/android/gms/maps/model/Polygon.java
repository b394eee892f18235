// Stand-in for Google Maps' Polygon (renderer): a polygon on the map that keeps its properties until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> layer;
    private final List<LatLng> points;
    private Object tag;

    /** Made by GoogleMap.addPolygon; layer is the map's polygon list, which remove() leaves. */
    public Polygon(List<Polygon> layer, PolygonOptions options) {
        this.layer = layer;
        // Only the points are kept, and fill colour, stroke colour and stroke width are dropped;
        // the library's Polygon keeps them and returns them from getFillColor, getStrokeColor and
        // getStrokeWidth.
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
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

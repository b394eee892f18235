// Stand-in for Google Maps' Marker (renderer): a marker on the map that keeps its properties until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> layer;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    /**
     * Flat and draggable are stored but nothing reads them back, while the library's Marker offers
     * isFlat and isDraggable.
     */
    private boolean flat;
    private boolean draggable;
    private float rotation;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; layer is the map's marker list, which remove() leaves. */
    public Marker(List<Marker> layer, MarkerOptions options) {
        this.layer = layer;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.flat = options.flat;
        this.draggable = options.draggable;
        this.rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** One info window is open at a time, and only on a marker that is on the map. */
    public void showInfoWindow() {
        for (Marker marker : layer) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = layer.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        layer.remove(this);
    }
}

// Stand-in for Google Maps' CameraUpdate (renderer): a camera move, worked out against the map's camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** Exactly one of position, target (zoom NaN keeps the current zoom) or bounds is set. */
    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
        }
        // The box is centred, north up, at the largest zoom that fits it inside the padded view.
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        LatLng center = new LatLng(bounds.southwest.latitude + latSpan / 2, bounds.southwest.longitude + lngSpan / 2);
        // Latitude is fitted linearly here, with none of the Mercator stretch of the real map, so
        // a box far from the equator gets a different zoom than it would there.
        double fit = Math.min(Projection.zoomToFit(lngSpan, width - 2 * padding), Projection.zoomToFit(latSpan, height - 2 * padding));
        return new CameraPosition(center, (float) fit, 0, 0);
    }
}

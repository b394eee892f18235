// Stand-in for Google Maps' Projection (renderer): a plain linear mapping from the camera, with no map projection math.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** At zoom z the world's 360 degrees span 256 * 2^z pixels, on both axes. */
    static double degreesPerPixel(double zoom) {
        return 360d / (256d * Math.pow(2d, zoom));
    }

    /** The zoom at which span degrees fill pixels, kept within the map's zoom range. */
    static double zoomToFit(double span, int pixels) {
        if (span <= 0) {
            return MAX_ZOOM;
        }
        double zoom = Math.log(Math.max(pixels, 1) * 360d / (256d * span)) / Math.log(2d);
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public VisibleRegion getVisibleRegion() {
        // Tilt and bearing are ignored, so the region is always an upright box, unlike the real
        // projection of a tilted or rotated camera.
        double degrees = degreesPerPixel(camera.zoom);
        double halfLat = height * degrees / 2;
        double halfLng = width * degrees / 2;
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfLat, target.longitude - halfLng),
                new LatLng(target.latitude + halfLat, target.longitude + halfLng)));
    }
}

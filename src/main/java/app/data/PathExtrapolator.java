/*
 * Returns a copy of a point list with one extra point placed along the way from its last point
 * toward the last point of a second list. Fraction 0 repeats that last point and 1 reaches the
 * other list's end. Longitude takes the shorter way across the 180th meridian.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PathExtrapolator {
    public List extrapolatePath(float fraction, List points, List prevPoints) {
        // Both lists must be non-empty, since each is read at its last index.
        LatLng a = (LatLng) points.get(points.size() - 1);
        LatLng b = (LatLng) prevPoints.get(prevPoints.size() - 1);
        double lat = (b.latitude - a.latitude) * ((double) fraction) + a.latitude;
        double lng = wrapDelta(b.longitude - a.longitude) * ((double) fraction) + a.longitude;
        // The new point goes onto a copy, so the input list is not changed.
        List extrapolated = new ArrayList(points);
        extrapolated.add(new LatLng(lat, lng));
        return extrapolated;
    }

    // Takes the shorter way across the 180th meridian.
    private double wrapDelta(double t) {
        return Math.abs(t) > 180.00d ? t - (Math.signum(t) * 360.00d) : t;
    }
}

/*
 * Interpolates between two map coordinates. The linear variant moves latitude directly and
 * longitude by the wrapped difference. For example, from longitude 170 to -170 the delta -340
 * becomes 20, so fraction 0.5 gives 180.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class LinearLatLngInterpolator implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng latLng) {
            double lat = (latLng.latitude - a.latitude) * ((double) fraction) + a.latitude;
            double lng = wrapDelta(latLng.longitude - a.longitude) * ((double) fraction) + a.longitude;
            return new LatLng(lat, lng);
        }

        // Takes the shorter way across the 180th meridian.
        private double wrapDelta(double t) {
            return Math.abs(t) > 180.00d ? t - (Math.signum(t) * 360.00d) : t;
        }
    }
}

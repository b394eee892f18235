/*
 * Rebuilds the points by adding each decoded pair of deltas to running integer totals for latitude
 * and longitude, then scaling the totals to degrees. Each point reads two variable-length numbers
 * from the current index onward.
 */
package app.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a route geometry in the encoded polyline format: each point is the change in latitude and
 * longitude from the one before, in 1e-5 degrees, zigzag-signed and written in 5-bit groups
 * offset by 63.
 */
public final class PolylineDecoder {
    private PolylineDecoder() {
    }

    public static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // An empty string gives an empty list. A string that ends in the middle of a number makes
        // charAt throw StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int axis = 0; axis < 2; axis++) {
                int shift = 0;
                int value = 0;
                int chunk;
                do {
                    // Each character minus 63 is a 6-bit chunk. The low 5 bits are data, least
                    // significant group first, and bit 0x20 means another chunk follows.
                    chunk = encoded.charAt(index++) - 63;
                    value |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Zigzag decoding puts the sign in the low bit. For example, value 3 gives ~1,
                // which is -2, and value 4 gives 2.
                delta[axis] = (value & 1) != 0 ? ~(value >> 1) : value >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            // Dividing the running totals by 1e5 gives degrees; for example, 3850000 becomes 38.5.
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}

/*
 * Pairs a coordinate with the address text found for it. The public fields are set once by the
 * constructor.
 */
package app.data;

/**
 * One reverse-geocoded position, cached in TrackerState so nearby lookups reuse its address.
 */
public class GeocodeResult {
    public double latitude;
    public double longitude;
    public String address;

    public GeocodeResult(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }
}

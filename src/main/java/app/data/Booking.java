/*
 * Holds one booking's data as public fields, most with preset defaults, plus nested Route and
 * Segment records and shared VehicleState and TrackingState objects. resolveAddress is the only
 * behaviour. It reads either the session's destination label or its current address. When that
 * text is missing, it fills it first from the app-wide geocode cache in TrackerState and then from
 * MapUtils reverse geocoding, and writes the result back into the same session field.
 */
package app.data;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.core.MapUtils;
import app.core.TrackerState;

public class Booking
{
    public int bookingId;

    public int vehicleId = -1;
    public String name;
    public double pickupLat;
    public double pickupLng;

    public double minFare = -274.0;
    public String category;
    public double dropLat;
    public double dropLng;

    public int status = 0;
    public int priority = -1;
    public int zoneId = -1;
    public boolean ready = false;
    public int driverId = -1;
    public int dispatchId = -1;
    public int queueId = -1;
    public double maxFare = -274.0;
    public int rank = -1;
    public double minRate = -1;
    public int gsmSignal;
    public double maxRate = -1;
    public int satellites;
    public double baseRate = 0;
    public int visits = 0;

    /**
     * These three objects are created with the booking, so the references start non-null;
     * resolveAddress reads and writes session directly.
     */
    public Route route = new Route();
    public VehicleState session = new VehicleState();
    public TrackingState tracking = new TrackingState();

    public int routeCount;
    public int stopCount;

    public ArrayList routes;

    public String[] stopLabels;
    public double[] stopLats;

    public double[] stopLngs;
    public double[] stopDistances;
    public double[] stopDurations;

    public double[] stopTimes;
    public String[] stopNames;
    public String[] extraNames;

    public double[] extraLats;
    public double[] extraLngs;
    public double distance;

    public boolean hasInput;

    public boolean acOn;
    public boolean optionOn;
    public boolean urgent;
    public boolean expressLane;
    public boolean parkingOn;
    public boolean shared;
    public boolean airport;
    public boolean secondEngineOn;
    public boolean archived;

    public double alcohol;
    public double peakRate = 0;

    public boolean locked;
    public boolean hasAc;
    public boolean inputOn;
    public double tipAmount;

    public boolean hasSecondEngine;
    public int doorState;
    public boolean hasDoor;
    public String type;

    public boolean noteRequired;
    public long createdAt;
    public long features = 0;
    public int retryCount;

    public class Route
    {
        public long createdTime;
        public Segment segment;
        public int routeId;
        public String routeName;
        public boolean active;

        public class Segment
        {
            public int validity;
            public int history;
            public double rate;
            public String planId;
            public int segmentId;


            public Segment()
            {
            }
        }

        /**
         * Segment is built here, so a new Route never has a null segment.
         */
        public Route()
        {
            super();
            this.segment = new Segment();
        }
    }

    /**
     * Returns a text for the session's place and caches it in the session. With forceRefresh true,
     * only the geocode cache scan is skipped; a stored non-empty text is still returned unchanged.
     */
    public String resolveAddress(Context ctx, boolean forceRefresh) {
        LatLng position;
        String address = this.session.address;
        // A set destination switches both inputs: the label becomes the text and the destination
        // becomes the point. Otherwise the current address and position are used.
        if (this.session.destination != null) {
            address = this.session.label;
            position = this.session.destination;
        } else {
            position = this.session.position;
        }
        // A stored text counts as missing when it is null, the literal word "null", or empty.
        if (address != null && !address.equals("null") && !address.equals("")) {
            return address;
        }
        if (!forceRefresh) {
            ArrayList results = TrackerState.getInstance().getGeocodeResults();
            // The scan runs from the end of the list, so the last-added result within 100 m wins.
            // Example: a cached point 80 m away is reused and stored, while one 150 m away is
            // passed over.
            for (int i = results.size() - 1; i >= 0; i--) {
                GeocodeResult geocodeResult = (GeocodeResult) results.get(i);
                // The cached address is written into the field that was read at the top, so the
                // next call returns it at the early exit.
                if (MapUtils.distanceMeters(geocodeResult.latitude, geocodeResult.longitude, position.latitude, position.longitude) <= 100.0d) {
                    if (this.session.destination == null) {
                        this.session.address = geocodeResult.address;
                    } else {
                        this.session.label = geocodeResult.address;
                    }
                    return geocodeResult.address;
                }
            }
        }
        LatLng destination = this.session.destination;
        // This is the fallback when no cached point is close enough or forceRefresh is set. The
        // current text is passed as the third argument even when it is null, "null" or empty. The
        // result is stored whether or not it is usable.
        String reverseGeocodeResult = MapUtils.getAddress(ctx, position, address, true);
        if (destination == null) {
            this.session.address = reverseGeocodeResult;
        } else {
            this.session.label = reverseGeocodeResult;
        }
        return reverseGeocodeResult;
    }

}

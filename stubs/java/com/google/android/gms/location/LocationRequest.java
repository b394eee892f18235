// Stand-in for Google Play services' LocationRequest (device): the accuracy a location is asked for with.
package com.google.android.gms.location;

public final class LocationRequest {
    /** Ask for the most accurate fix, from GPS. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }
}

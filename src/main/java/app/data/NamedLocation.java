/*
 * Holds a place's display name, address and map coordinates, all set by the constructor.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

public class NamedLocation {
    public String address;
    public LatLng location;
    public String name;

    public NamedLocation(String name, String address, LatLng location) {
        this.name = name;
        this.address = address;
        this.location = location;
    }
}

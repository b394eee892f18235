/*
 * Mutable holder for one vehicle snapshot: position and destination, speed, heading, motion flag,
 * status, time spans, odometer, distance and address, all public and unvalidated.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

public class VehicleState {

    public long endTime;
    public double latitudeDelta;
    public double longitudeDelta;
    public String label;
    public LatLng position;
    public double speed;
    public boolean moving;
    public int heading;
    public int status;
    public long startTime;
    public LatLng destination;
    public long odometer;
    public long stopTime;
    public long idleTime;
    public String address;
    public double distance;
    public long duration;
}

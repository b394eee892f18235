/*
 * Plain record of a place: label, note, coordinates in two forms, extra JSON data, timestamp and
 * duration.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class PlaceInfo
{
    public String label;
    public String note;
    public LatLng position;
    public JSONObject extras;
    public double latitude;
    public double longitude;
    public long timestamp;
    public long duration;

}

/*
 * Describes a map zone that is either a circle (shape type 1) or a polygon (shape type 2), and
 * draws it on a GoogleMap. fromJson builds either form from a JSON object; for polygons it
 * replaces the given center with the average of the vertices. getShape adds the zone to the map
 * once and caches the resulting Circle or Polygon in mapShape. removeShape takes the shape off the
 * map and clears the cache, so the next getShape call draws it again.
 */
package app.data;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone
{
    public int zoneId;
    public int shapeType;
    public String zoneName;
    public LatLng center;
    public double radius;
    public double polyLats[];
    public double polyLngs[];
    public double polyBounds[];
    /**
     * Holds the Circle or Polygon currently on the map for this zone; null means nothing is drawn.
     */
    private Object mapShape;


    /**
     * Circle form: the polygon arrays are set to empty arrays rather than null.
     */
    public Zone(int id, String name, LatLng center, double radius) {
        this.zoneId = id;
        this.zoneName = name;
        this.shapeType = 1;
        this.center = center;
        this.radius = radius;
        this.polyLats = new double[0];
        this.polyLngs = new double[0];
        this.polyBounds = new double[0];
    }

    /**
     * Polygon form: center stays null here and is filled in by fromJson.
     */
    public Zone(int id, String name, double polyLats[], double polyLngs[], double polyBounds[]) {
        this.zoneId = id;
        this.zoneName = name;
        this.shapeType = 2;
        this.radius = 0;
        this.polyLats = polyLats;
        this.polyLngs = polyLngs;
        this.polyBounds = polyBounds;
    }

    /**
     * Requires type, id, name and a center object with lat and lng for both shapes. Type 1 reads
     * radius with optDouble, which gives NaN when it is absent. Type 2 needs the three arrays. Any
     * other type, or any JSONException, returns null.
     */
    public static Zone fromJson(JSONObject json) {
        if(json == null) {
            return null;
        }
        try {
            int shape = json.getInt("type");
            int id = json.getInt("id");
            String name = json.getString("name");

            JSONObject centerJson = json.getJSONObject("center");
            LatLng center = new LatLng(centerJson.getDouble("lat"), centerJson.getDouble("lng"));

            if(shape == 1) {
                return new Zone(id, name, center, json.optDouble("radius"));
            }
            if(shape == 2) {
                JSONArray polyLatsJson = json.getJSONArray("poly_lats");
                JSONArray polyLngsJson = json.getJSONArray("poly_lngs");
                JSONArray polyBoundsJson = json.getJSONArray("poly_bounds");

                double[] polyLats = new double[polyLatsJson.length()];
                double[] polyLngs = new double[polyLngsJson.length()];
                double[] polyBounds = new double[polyBoundsJson.length()];

                double center_[] = new double[] {0, 0};

                // poly_lngs is read with the same index as poly_lats, so it needs at least as many
                // entries; otherwise getDouble throws and the method returns null.
                for(int i = 0; i < polyLatsJson.length(); i++) {
                    polyLats[i] = polyLatsJson.getDouble(i);
                    polyLngs[i] = polyLngsJson.getDouble(i);
                    center_[0] += polyLats[i];
                    center_[1] += polyLngs[i];
                }
                // Average out the lat lngs
                center_[0] /= polyLats.length;
                center_[1] /= polyLngs.length;
                for(int i = 0; i < polyBoundsJson.length(); i++) {
                    polyBounds[i] = polyBoundsJson.getDouble(i);
                }


                Zone zone = new Zone(id, name, polyLats, polyLngs, polyBounds);
                // The center is the plain vertex average. Example: vertex latitudes 0, 2 and 4
                // give a center latitude of 2.
                zone.center = new LatLng(center_[0], center_[1]);
                return zone;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Draws the zone on first use and returns the cached shape afterwards. forceSet removes the
     * old shape first, so new colors or a new map take effect; without it, the color arguments are
     * ignored once a shape exists.
     */
    public Object getShape(GoogleMap map, boolean forceSet, int fillColor, int strokeColor) {
        if(forceSet) {
            removeShape();
        }
        if(mapShape == null) {
            mapShape = createShape(this, map, fillColor, strokeColor);
        }
        return mapShape;
    }

    /**
     * Casts by shapeType, so the cached object must match the zone's type, as createShape
     * guarantees. The cache is cleared even when nothing was drawn.
     */
    public void removeShape() {
        if(mapShape != null) {
            switch(shapeType) {
                case 1:
                    ((Circle)mapShape).remove();
                    break;
                case 2:
                    ((Polygon)mapShape).remove();
            }
        }
        mapShape = null;
    }

    /**
     * Adds the shape with a stroke width of 4 and tags it with the zone, so the zone can be read
     * back from the shape. An unknown shape type adds nothing and returns null.
     */
    public static Object createShape(Zone zone, GoogleMap map, int fillColor, int strokeColor) {
        Object ob;
        switch(zone.shapeType) {
            case 1: {
                ob = map.addCircle(new CircleOptions()
                    .center(zone.center)
                    .radius(zone.radius)
                    .fillColor(fillColor)
                    .strokeColor(strokeColor)
                    .strokeWidth(4));
                ((Circle)ob).setTag(zone);
                break;
            }
            case 2: {
                LatLng[] latLngs = new LatLng[zone.polyLats.length];
                for(int i = 0; i < latLngs.length; i++) {
                    latLngs[i] = new LatLng(zone.polyLats[i], zone.polyLngs[i]);
                }
                ob = map.addPolygon(new PolygonOptions()
                        .add(latLngs)
                        .fillColor(fillColor)
                        .strokeColor(strokeColor)
                        .strokeWidth(4));
                ((Polygon)ob).setTag(zone);
                break;
            }
            default:
                ob = null;
        }
        return ob;
    }

}

/*
 * Builds a Driver from a JSON object and turns its list of vehicle ids into readable text.
 * fromJson copies required keys directly. It copies optional values only when they are not the
 * literal text "null", and returns null for null or malformed input. vehicleNames looks each
 * stored id up in the TrackerState singleton and joins the names of the bookings it finds.
 */
package app.data;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.TrackerState;

public class Driver {
    public String fleetId;
    public String displayName;
    public int driverId;
    public String mobile;
    public String email;

    public String licenseNumber;
    public String licenseDocument;
    public String idNumber;
    public String idDocument;
    public String joinDate;
    public String leaveDate;
    public String panNumber;
    public String panDocument;
    public String photoUrl;
    public ArrayList vehicleIds;

    /**
     * Returns null for null input. It also returns null when any JSONException is raised, such as
     * a missing or mistyped required key. In that case the partly filled driver is discarded at
     * the catch.
     */
    public static Driver fromJson(JSONObject json) {
        Driver driver = null;
        if(json == null) {
            return null;
        }
        try {
            driver = new Driver();

            // The keys id, fid, name, mobile, email, doj, dl, uid, pan and vehicles are read with
            // get methods, so each must be present with the right type.
            driver.driverId = json.getInt("id");
            driver.fleetId = json.getString("fid");
            driver.displayName = json.getString("name");
            driver.mobile = json.getString("mobile");
            driver.email = json.getString("email");
            driver.joinDate = json.getString("doj");

            // DOL
            if(!json.optString("dol").equals("null")) {
                driver.leaveDate = json.getString("dol");
            }
            // Photo
            if(!json.optString("photo").equals("null")) {
                driver.photoUrl = json.getString("photo");
            }
            // DL
            JSONObject licenseJson = json.getJSONObject("dl");
            // In each document block (dl, uid, pan), the literal text "null" leaves the field as
            // null; any other value is stored as a string.
            if(!licenseJson.optString("num").equals("null")) {
                driver.licenseNumber = licenseJson.optString("num");
            }
            if(!licenseJson.optString("doc").equals("null")) {
                driver.licenseDocument = licenseJson.optString("doc");
            }

            // ID
            JSONObject idJson = json.getJSONObject("uid");
            if(!idJson.optString("num").equals("null")) {
                driver.idNumber = idJson.optString("num");
            }
            if(!idJson.optString("doc").equals("null")) {
                driver.idDocument = idJson.optString("doc");
            }


            // PAN
            JSONObject panJson = json.getJSONObject("pan");
            if(!panJson.optString("num").equals("null")) {
                driver.panNumber = panJson.optString("num");
            }
            if(!panJson.optString("doc").equals("null")) {
                driver.panDocument = panJson.optString("doc");
            }
            // vehicles must be an array of integers. The list is sized to it up front and keeps
            // the JSON order, which vehicleNames later follows.
            JSONArray vehiclesJson = json.getJSONArray("vehicles");
            driver.vehicleIds = new ArrayList(vehiclesJson.length());
            for(int v = 0; v < vehiclesJson.length(); v++) {
                driver.vehicleIds.add(vehiclesJson.getInt(v));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            driver = null;
        }

        return driver;
    }

    /**
     * Joins the name of each vehicle's booking with ", ". Ids with no booking are skipped.
     * Example: ids [3, 7] with texts "A" and "B" give "A, B", and no ids give "".
     */
    public String vehicleNames() {
        StringBuilder stringBuilder = new StringBuilder("");
        if(vehicleIds != null && vehicleIds.size() > 0) {
            TrackerState dataSource = TrackerState.getInstance();
            Booking book;
            Iterator iterator = vehicleIds.iterator();
            while (iterator.hasNext()) {
                // Each element is unboxed from Integer before the lookup. getEntry can return
                // null, which is why the result is checked before its name is read.
                book = dataSource.getEntry((int) ((Integer) iterator.next()));
                if (book != null) {
                    stringBuilder.append(book.name).append(", ");
                }
            }
            // Drop the trailing separator, if anything was appended
            if (stringBuilder.length() >= 2) {
                stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
            }
        }
        return stringBuilder.toString();
    }
}

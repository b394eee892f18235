/*
 * Fetches battery data with GET requests through the inherited sendRequest helper and turns the
 * JSON into Battery objects kept in the TrackerState singleton. syncBatteries walks the full list,
 * creating or updating each entry, then replaces the alert list, the sync time and the
 * BatteryStats. fetchBattery refreshes one existing entry, and both pass each JSON object to
 * parseBattery. Both return 200 on success, the HTTP code when it is not 200, 2 when the server's
 * error message is AUTH, 1 for other server errors, -3 for a non-JSON content type and -4 when
 * parsing throws. fetchBatteryStats instead returns the server's JSON object or an object shaped
 * as an error.
 */
package battery;

import android.content.Context;

import app.core.JallalinApi;
import app.core.TrackerState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BatteryApi extends JallalinApi {


    public static int syncBatteries(Context context){

        String baseUrl = "https://tracking.example";
        String uri = "/bms/json/batteries/";
        String method = "GET";

        // sendRequest wraps each reply in an object with response_code, content_type and response,
        // the body as text; all three are read below.
        JSONObject response = JallalinApi.sendRequest(context, baseUrl, uri, method, null);

        try {
            int responseCode = response.getInt("response_code");

            if( responseCode != 200 )
                return responseCode;

            // This is a substring test, so a content type such as application/json; charset=utf-8
            // also passes.
            if (response.getString("content_type").contains("json")) {
                JSONObject jsonResponse = new JSONObject(response.getString("response"));
                // The body carries its own error flag: when it is true the data array is never
                // read and nothing in TrackerState changes.
                if (!jsonResponse.getBoolean("error")) {
                    TrackerState appData = TrackerState.getInstance();
                    JSONArray batteries = jsonResponse.getJSONArray("data");
                    // Each sync lists just the batteries of this response.
                    ArrayList<Integer> bookingIds = new ArrayList<>();

                    // Counts start from zero on every sync, so they describe only this response.
                    BatteryStats stats = new BatteryStats();
                    for(int i=0; i<batteries.length(); i++){
                        JSONObject obj = batteries.getJSONObject(i);
                        int bookingId = obj.getInt("id");
                        Battery battery = null;

                        try{
                            // An entry under this id that is not a Battery throws here; the catch
                            // leaves battery null, so a new Battery replaces it at putEntry.
                            battery = (Battery) appData.getEntry(bookingId);
                        }catch (ClassCastException e) { }

                        if( battery == null ){
                            battery = new Battery();
                            battery.bookingId = bookingId;
                        }

                        // Keeps ids unique when the response lists the same id twice.
                        if( !bookingIds.contains(bookingId) )
                            bookingIds.add(bookingId);

                        parseBattery(obj, battery);
                        // The JSON "status" value is stored in session.heading by parseBattery, so
                        // it is read back from there.
                        int status = battery.session.heading;

                        stats.addStatus(status);
                        double current = battery.bmsData.current;
                        // The sign of the BMS current picks the bucket: 2.5 counts as charging,
                        // -1.0 as discharging and exactly 0 as idle. A battery without a bmsd
                        // object keeps its earlier current, or 0 when it is new.
                        if( current > 0 )
                            stats.chargingCount++;
                        else if( current < 0 )
                            stats.dischargingCount++;
                        else
                            stats.idleCount++;

                        // Stored after parsing, so TrackerState holds the updated object whether
                        // it was reused or just created.
                        appData.putEntry(battery.bookingId, battery);
                    }

                    // Written back after the loop, replacing the last sync's list.
                    appData.setAlertList(bookingIds);

                    // Set only on this success path; any failure leaves the previous sync time.
                    appData.setLastSyncTime(System.currentTimeMillis());

                    appData.setOptions(stats);

                    return 200;
                }else {
                    String error = jsonResponse.getString("error_msg");
                    // The comparison ignores case, so "auth" also yields 2.
                    if( error.equalsIgnoreCase("AUTH") ){
                        return 2;
                    }
                    return 1;
                }
            }else{
                return -3;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        // Reached only after a JSONException was caught above, for example on a missing key or a
        // malformed body.
        return -4;
    }

    /**
     * Returns the server's stats JSON unchanged on success. Every other outcome returns an object
     * with error true and an error_msg, so callers must check error before reading data.
     */
    public static JSONObject fetchBatteryStats(Context context, int bookingId){
        String baseUrl = "https://tracking.example";
        String uri = "/bms/json/battery/__ph__/lh-stats/";
        // The placeholder is replaced by the id: bookingId 42 gives
        // /bms/json/battery/42/lh-stats/.
        uri = uri.replace("__ph__", String.valueOf(bookingId));
        String method = "GET";
        JSONObject result = new JSONObject();

        try {
            // This is the default error reply, returned unchanged if a later step throws before
            // result is replaced.
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
        }catch (JSONException e){
            e.printStackTrace();
        }

        JSONObject response = JallalinApi.sendRequest(context, baseUrl, uri, method, null);

        try {
            int responseCode = response.getInt("response_code");

            if( responseCode != 200 ) {
                // On a non-200 code the raw response text becomes the message, and error stays
                // true.
                result.put("error_msg", response.getString("response"));
                return result;
            }

            if (response.getString("content_type").contains("json")){
                if (response.getString("content_type").contains("json")) {
                    // The whole result is replaced, so error and error_msg now come from the
                    // server body.
                    result = new JSONObject(response.getString("response"));
                }

            }else{
                result.put("error_msg", "Invalid response type");
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Refreshes a single battery in place. It returns the same codes as syncBatteries, plus -1000
     * when the body's id differs from bookingId.
     */
    public static int fetchBattery(Context context, int bookingId){

        String baseUrl = "https://tracking.example";
        String uri = "/bms/json/battery/__ph__/";
        uri = uri.replace("__ph__", String.valueOf(bookingId));
        String method = "GET";

        JSONObject response = JallalinApi.sendRequest(context, baseUrl, uri, method, null);

        try {
            int responseCode = response.getInt("response_code");

            if( responseCode != 200 )
                return responseCode;

            if (response.getString("content_type").contains("json")) {
                JSONObject jsonResponse = new JSONObject(response.getString("response"));
                if (!jsonResponse.getBoolean("error")) {
                    TrackerState appData = TrackerState.getInstance();
                    // Relies on an existing Battery entry under bookingId, such as one stored by
                    // syncBatteries; parseBattery updates that object in place.
                    Battery battery = (Battery) appData.getEntry(bookingId);
                    JSONObject bookingObj = jsonResponse.getJSONObject("data");

                    // A mismatched id returns before parsing, so the stored entry is left
                    // untouched.
                    if( bookingId != bookingObj.getInt("id") )
                        return -1000;

                    parseBattery(bookingObj, battery);


                    appData.putEntry(battery.bookingId, battery);

                    return 200;
                }else {
                    String error = jsonResponse.getString("error_msg");
                    if( error.equalsIgnoreCase("AUTH") ){
                        return 2;
                    }
                    return 1;
                }
            }else{
                return -3;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return -4;
    }

    /**
     * Writes the values from obj into b, reusing b's existing session and bmsData objects. The opt
     * getters return defaults for absent keys, so a missing key resets the field to 0 or an empty
     * string rather than keeping the old value.
     */
    private static void parseBattery(JSONObject obj, Battery b) throws JSONException{
        b.label = obj.optString("label");
        b.name = obj.optString("a_name");
        b.manufacturer = obj.optString("mnf");
        b.capacity = obj.optDouble("cap", 0);
        b.voltage = obj.optDouble("vr", 0);
        b.chargeRate = obj.optDouble("cr", 0);
        b.batteryType = obj.optString("type");
        b.productDate = obj.optString("pd");
        b.session.heading = obj.optInt("status", 0);
        b.session.endTime = obj.optLong("ts", 0);
        b.session.distance = obj.optDouble("dis", 0);


        // Without a bmsd object, every BmsData field keeps its earlier value and capacity stays at
        // the top-level cap.
        JSONObject bmsData = obj.optJSONObject("bmsd");
        if( bmsData != null ){
            b.bmsData.current = bmsData.optDouble("c", 0);
            b.bmsData.cellVoltage = bmsData.optDouble("v", 0);
            b.bmsData.cycles = bmsData.optInt("dc", 0);
            // fc overrides cap only when present: cap 100 with fc 95 gives 95, and with no fc it
            // stays 100.
            b.capacity = bmsData.optDouble("fc", b.capacity);
            b.bmsData.remainingCharge = bmsData.optDouble("rc", 0);
            b.bmsData.cellCount = bmsData.optInt("nc", 0);
            // Each array is sized by its reported count, with negative counts clamped to 0, and is
            // rebuilt on every parse.
            b.bmsData.cellVoltages = new double[Math.max(0, b.bmsData.cellCount)];
            JSONArray cellVoltages = bmsData.optJSONArray("cvs");
            if( cellVoltages != null)
                for( int i=0; i<cellVoltages.length() && i<b.bmsData.cellVoltages.length; i++){
                    b.bmsData.cellVoltages[i] = cellVoltages.getDouble(i);
                }
            b.bmsData.ntcCount = bmsData.optInt("nn", 0);
            b.bmsData.ntcTemperatures = new double[Math.max(0, b.bmsData.ntcCount)];
            JSONArray ntcTemperatures = bmsData.optJSONArray("nts");
            if( ntcTemperatures != null)
                for( int i=0; i<ntcTemperatures.length() && i<b.bmsData.ntcTemperatures.length; i++){
                    b.bmsData.ntcTemperatures[i] = ntcTemperatures.getDouble(i);
                }
            // Absent keys give -1 here, unlike the 0 default used for the other readings.
            b.bmsData.stateOfCharge = bmsData.optInt("soc", -1);
            b.bmsData.stateOfHealth = bmsData.optInt("soh", -1);

            double drivenDistance = obj.optDouble("dis", 0);
            double drivenSOC = bmsData.optDouble("dlc", 0);

            // This is the top-level dis minus the bmsd dlc: dis 120 with dlc 35 gives 85, and an
            // absent key counts as 0.
            b.bmsData.powerLoss = drivenDistance - drivenSOC;

            b.bmsData.loadCapacity = bmsData.optDouble("lcm", 0);

        }
    }
}

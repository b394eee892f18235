package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.GeocodeResult;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server calls and shared helpers. ApiClient, AppUtils, ServerApi, TrackerUtils,
 * TrackerApi, MapUtils, CoreApi, UiHelper and AppApi are other names for this class.
 */
public abstract class JallalinApi {

    // ---- Requests and session ----

    /**
     * Sends one request and returns the envelope the callers read: "response_code" (the HTTP
     * status, or -1 when the server can't be reached, -2 without a network, -3 on a timeout),
     * "content_type" and the body as a string in "response". GET params go in the query string,
     * others as a form body. The session and CSRF cookies are shared by all of the app's hosts, and
     * saved after each call.
     */
    public static JSONObject sendRequest(Context context, String baseUrl, String uri, String method, List params) {
        JSONObject result = new JSONObject();
        try {
            result.put("response_code", -1);
            result.put("content_type", "");
            result.put("response", "");

            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                result.put("response_code", -2);
                return result;
            }

            String query = encodeParams(params);
            boolean get = method.equals("GET");
            String address = baseUrl + uri;
            if (get && !query.isEmpty()) {
                address += (uri.contains("?") ? "&" : "?") + query;
            }

            CookieManager cookies = shareSessionCookies(new URI(baseUrl));
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Referer", baseUrl + "/");
            String csrf = cookieValue(cookies, "csrftoken");
            if (!get && csrf != null) {
                connection.setRequestProperty("X-CSRFToken", csrf);
            }
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            result.put("response_code", code);
            String type = connection.getContentType();
            result.put("content_type", type == null ? "" : type);
            result.put("response", in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8));
            connection.disconnect();

            CookiePersistence.saveAllCookies(context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE));
        } catch (SocketTimeoutException e) {
            putQuietly(result, "response_code", -3);
        } catch (Exception e) {
            e.printStackTrace();
            putQuietly(result, "response_code", -1);
        }
        return result;
    }

    /**
     * Parses the body of a 200 JSON reply. Anything else gives an object with "error" true and
     * "error_msg" set (the reply's text for other statuses), or null when the server couldn't be
     * reached at all.
     */
    static JSONObject readJsonReply(JSONObject response) {
        try {
            int code = response.getInt("response_code");
            if (code < 0) {
                return null;
            }
            if (code == 200 && response.getString("content_type").contains("json")) {
                return new JSONObject(response.getString("response"));
            }
            JSONObject error = new JSONObject();
            error.put("error", true);
            error.put("error_msg", code == 200 ? "Invalid response type" : response.getString("response"));
            return error;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encodeParams(List params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Object item : params) {
                Pair pair = (Pair) item;
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
            }
        }
        return query.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The app's hosts are one server: the newest session and CSRF cookies are added under the
     * host about to be called, so the session follows the user to every host.
     */
    private static CookieManager shareSessionCookies(URI target) {
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        for (String name : new String[] {"sessionid", "csrftoken"}) {
            HttpCookie newest = null;
            for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                if (cookie.getName().equals(name)) {
                    newest = cookie;
                }
            }
            if (newest != null) {
                cookieManager.getCookieStore().add(target, newest);
            }
        }
        return cookieManager;
    }

    private static String cookieValue(CookieManager cookieManager, String name) {
        String value = null;
        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            if (cookie.getName().equals(name)) {
                value = cookie.getValue();
            }
        }
        return value;
    }

    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- Start and account ----

    /**
     * Turns the server's comma-separated permission ids into the flags TrackerState answers
     * hasFlag with. A null or empty string clears every flag.
     */
    public static void storeModulePermissions(String perms) {
        List<Integer> ids = new ArrayList<>();
        int max = -1;
        if (perms != null) {
            for (String part : perms.split(",")) {
                if (!part.trim().isEmpty()) {
                    int id = Integer.parseInt(part.trim());
                    ids.add(id);
                    max = Math.max(max, id);
                }
            }
        }
        boolean[] flags = new boolean[max + 1];
        for (int id : ids) {
            flags[id] = true;
        }
        TrackerState.getInstance().setFlags(flags);
    }

    /**
     * Keeps the permissions in the signed-in user's preferences, where the next start restores
     * them from, and applies them now.
     */
    public static void savePermissions(Context context, String perms) {
        String username = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", "");
        context.getSharedPreferences(username, Context.MODE_PRIVATE).edit().putString("perms", perms).apply();
        storeModulePermissions(perms);
    }

    /**
     * Loads the signed-in customer into TrackerState, with the permissions when the server's are
     * newer than "perms_ts". Returns 0 on success, 2 when no valid session exists, or the
     * sendRequest failure code (-1, -2, -3); any other server status counts as -1.
     */
    public static int syncCustomerWithPerms(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
        SharedPreferences userPrefs = context.getSharedPreferences(prefs.getString("username", ""), Context.MODE_PRIVATE);
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("perms_ts", String.valueOf(userPrefs.getLong("perms_ts", 0))));
        JSONObject response = sendRequest(context, "https://tracking.example", "/json/customer/sync/", "GET", params);
        try {
            int code = response.getInt("response_code");
            if (code < 0) {
                return code;
            }
            if (code == 401 || code == 403) {
                return 2;
            }
            if (code != 200) {
                return -1;
            }
            JSONObject json = new JSONObject(response.getString("response"));
            JSONObject customer = json.getJSONObject("customer");
            JSONArray modulesArray = customer.optJSONArray("modules");
            List<Integer> modules = new ArrayList<>();
            if (modulesArray != null) {
                for (int i = 0; i < modulesArray.length(); i++) {
                    modules.add(modulesArray.getInt(i));
                }
            }
            TrackerState.getInstance().setConfig(new StatusInfo(customer.getInt("id"), customer.getString("name"),
                    customer.getInt("ent_state"), customer.getInt("b_mode"), customer.optInt("od", 0),
                    customer.optInt("sd", -1), modules));
            if (json.has("perms")) {
                savePermissions(context, json.getString("perms"));
                userPrefs.edit().putLong("perms_ts", json.getLong("perms_ts")).apply();
            }
            if (json.has("user_name")) {
                prefs.edit().putString("user_name", json.getString("user_name")).apply();
            }
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Asks the server to send an OTP to the user; mode 1 is for login, 2 for a password change.
     * Returns the server's reply ("error", "error_msg"), or null when it can't be reached.
     */
    public static JSONObject generateOtp(Context context, int mode, String username) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("username", username));
        params.add(new Pair<>("mode", String.valueOf(mode)));
        return readJsonReply(sendRequest(context, "https://app.tracker.example", "/json/otp/generate/", "POST", params));
    }

    /**
     * Sets a new password with the OTP sent for a password change. Returns the server's reply, or
     * null when it can't be reached.
     */
    public static JSONObject resetPasswordWithOtp(Context context, String username, String otp, String password, String confirmPassword) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("username", username));
        params.add(new Pair<>("otp", otp));
        params.add(new Pair<>("new_password1", password));
        params.add(new Pair<>("new_password2", confirmPassword));
        return readJsonReply(sendRequest(context, "https://app.tracker.example", "/json/otp/perform/2/", "POST", params));
    }

    // ---- Places and distances ----

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Reverse-geocodes the position with the device's Geocoder. When that finds nothing, the
     * given address is returned. With remember set, a found address is cached in TrackerState for
     * nearby lookups.
     */
    public static String getAddress(Context context, LatLng position, String address, boolean remember) {
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(position.latitude, position.longitude, 1);
            if (found != null && !found.isEmpty()) {
                Address place = found.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
                    text.append(i == 0 ? "" : ", ").append(place.getAddressLine(i));
                }
                if (remember) {
                    TrackerState.getInstance().addListener(new GeocodeResult(position.latitude, position.longitude, text.toString()));
                }
                return text.toString();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return address;
    }

    // ---- GPS shell: drawer, settings, profile, push token, files, help ----

    // (end of gps shell)

    // ---- Assets: dashboard, asset list, map, tracking, route history, commands ----

    // (end of assets)

    // ---- Asset tabs: asset info, POIs, shared locations, directions, groups ----

    // (end of asset tabs)

    // ---- Users and roles ----

    // (end of users and roles)

    // ---- Alerts: inbox, reports, settings, geofences ----

    /**
     * readJsonReply for callers that read the reply without a null check: when the server can't
     * be reached, the reply has "error" true and says so.
     */
    private static JSONObject readJsonOrError(JSONObject response) {
        JSONObject reply = readJsonReply(response);
        if (reply == null) {
            reply = new JSONObject();
            putQuietly(reply, "error", true);
            putQuietly(reply, "error_msg", "Unable to reach the server");
        }
        return reply;
    }

    /**
     * The customer's messages, newest first: "data" holds {id, title, content, timestamp (ms),
     * read}.
     */
    public static JSONObject getServiceMessages(Context context) {
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/messages/", "GET", null));
    }

    /**
     * Marks the messages with these ids read.
     */
    public static JSONObject markServiceMessagesRead(Context context, List ids) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("ids", new JSONArray(ids).toString()));
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/messages/read/", "POST", params));
    }

    /**
     * The alerts of the assets between from and to (Unix seconds) whose type shares a bit with
     * mask (0 for every type): "data" maps each asset id to its events, newest first.
     */
    public static JSONObject getAlertHistory(Context context, List assetIds, long from, long to, long mask) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("assets", new JSONArray(assetIds == null ? new ArrayList() : assetIds).toString()));
        params.add(new Pair<>("from", String.valueOf(from)));
        params.add(new Pair<>("to", String.valueOf(to)));
        params.add(new Pair<>("mask", String.valueOf(mask)));
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/alerts/history/", "GET", params));
    }

    /**
     * The alert settings of the customer's assets: "assets", their "devices" with the functions
     * they support, the "support_list" of alert types, "alerts", "fence_alerts" and "geofences".
     */
    public static JSONObject getAlertSettings(Context context) {
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/alerts/settings/", "GET", null));
    }

    /**
     * Sends the changes to the alert settings ({"alerts": {add, update, del}, "fence_alerts":
     * ...}). A username and password, when given, are checked against the signed-in user's.
     */
    public static JSONObject saveAlertSettings(Context context, JSONObject alerts, String username, String password) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("alerts", alerts.toString()));
        if (username != null) {
            params.add(new Pair<>("username", username));
            params.add(new Pair<>("password", password));
        }
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/alerts/settings/", "POST", params));
    }

    /**
     * The customer's geofences: "data" holds {id, type (1 circle, 2 polygon), name, center,
     * radius, poly_lats, poly_lngs, poly_bounds}.
     */
    public static JSONObject getGeofences(Context context) {
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/geofences/", "GET", null));
    }

    /**
     * Adds a circle fence; the reply's "id" is the new fence's.
     */
    public static JSONObject addGeofence(Context context, String name, LatLng center, double radius) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("name", name));
        params.add(new Pair<>("lat", String.valueOf(center.latitude)));
        params.add(new Pair<>("lng", String.valueOf(center.longitude)));
        params.add(new Pair<>("radius", String.valueOf(radius)));
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/geofences/add/", "POST", params));
    }

    /**
     * Saves a fence: its name, and the centre and radius of a circle or the points of a polygon.
     */
    public static JSONObject editGeofence(Context context, int id, int type, String name, LatLng center, double radius, double[] lats, double[] lngs, double[] bounds) {
        List<Pair<String, String>> params = new ArrayList<>();
        try {
            params.add(new Pair<>("type", String.valueOf(type)));
            params.add(new Pair<>("name", name));
            params.add(new Pair<>("lat", String.valueOf(center.latitude)));
            params.add(new Pair<>("lng", String.valueOf(center.longitude)));
            params.add(new Pair<>("radius", String.valueOf(radius)));
            params.add(new Pair<>("poly_lats", new JSONArray(lats).toString()));
            params.add(new Pair<>("poly_lngs", new JSONArray(lngs).toString()));
            params.add(new Pair<>("poly_bounds", new JSONArray(bounds).toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/geofences/" + id + "/edit/", "POST", params));
    }

    /**
     * Deletes the fence.
     */
    public static JSONObject deleteGeofence(Context context, int id) {
        return readJsonOrError(sendRequest(context, "https://tracking.example", "/json/geofences/" + id + "/delete/", "POST", new ArrayList()));
    }

    /** The time of day of a moment in milliseconds, e.g. "02:20:05 PM". */
    public static String formatTime(long millis) {
        return new java.text.SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH).format(new java.util.Date(millis));
    }

    /**
     * Day and time of a moment given in milliseconds, e.g. "05-03-2024 14:20".
     */
    public static String formatDateTime(long millis) {
        return new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(new java.util.Date(millis));
    }

    /** The value rounded half up to the given decimal places, e.g. 12.3456 to 3 places gives 12.346. */
    public static double roundDouble(double value, int places) {
        return new java.math.BigDecimal(String.valueOf(value)).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A map marker's image: the icon, turned by rotation degrees, over the title in the colour.
     */
    public static android.graphics.Bitmap createMarkerBitmap(Context context, android.view.LayoutInflater inflater, String title, int iconResId, int color, float rotation) {
        android.widget.LinearLayout markerLayout = new android.widget.LinearLayout(context);
        markerLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        markerLayout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        android.widget.ImageView icon = new android.widget.ImageView(context);
        icon.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, iconResId));
        icon.setRotation(rotation);
        android.widget.TextView titleText = new android.widget.TextView(context);
        titleText.setText(title);
        titleText.setTextColor(color);
        markerLayout.addView(icon);
        markerLayout.addView(titleText);
        int unspecified = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
        markerLayout.measure(unspecified, unspecified);
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, markerLayout.getMeasuredWidth()),
                Math.max(1, markerLayout.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        markerLayout.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /**
     * The colour of an asset status: 1 stopped, 2 idle, 3 working, 4 moving, 5 offline; others
     * (0, no data) are grey.
     */
    public static int getStatusColor(Context context, int status) {
        int[] colors = {android.graphics.Color.GRAY, 0xFFC62828, 0xFFF9A825, 0xFF1565C0, 0xFF2E7D32, 0xFF6D4C41};
        return colors[status >= 1 && status <= 5 ? status : 0];
    }

    /**
     * The folder where the app saves the reports and documents it downloads.
     */
    public static java.io.File getDocumentsDir(Context context) {
        return context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * A content URI other apps may read for a file of the app (the provider in the manifest).
     */
    private static android.net.Uri fileUri(Context context, String path) {
        return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".files", new java.io.File(path));
    }

    /**
     * Opens the file in an app that views its type; says so when there is none.
     */
    public static void openFile(Context context, String path, String mimeType) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(fileUri(context, path), mimeType)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(context, "No app found to open this file", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers the file to the apps that can send it.
     */
    public static void shareFile(Context context, String path, String mimeType) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND).setType(mimeType)
                .putExtra(android.content.Intent.EXTRA_STREAM, fileUri(context, path)).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(android.content.Intent.createChooser(intent, "Share file"));
    }

    // (end of alerts)

    // ---- Billing and payments ----

    // (end of billing and payments)

    // ---- BMS, DBMS and DAuth ----

    // (end of bms, dbms and dauth)
}

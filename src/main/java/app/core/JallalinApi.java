package app.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.data.AngleInterpolator;
import app.data.AssetSummary;
import app.data.Booking;
import app.data.Category;
import app.data.GeocodeResult;
import app.data.LatLngInterpolator;
import app.data.VehicleState;

import com.jallalin.gps.R;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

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

    /**
     * The sync methods' result for a reply: 200 for a JSON reply without "error", 2 when the
     * session has ended (401, 403 or an "AUTH" error), 1 for other errors the server reports, and
     * otherwise the HTTP status or the sendRequest failure code.
     */
    private static int syncCode(JSONObject envelope, JSONObject reply) {
        int code = envelope.optInt("response_code", -1);
        if (code == 401 || code == 403 || (reply != null && "AUTH".equalsIgnoreCase(reply.optString("error_msg")))) {
            return 2;
        }
        if (code != 200) {
            return code;
        }
        return reply == null || reply.optBoolean("error") ? 1 : 200;
    }

    /** readJsonReply that never gives null: an unreachable server is an error reply too. */
    private static JSONObject readAssetsReply(JSONObject envelope) {
        JSONObject reply = readJsonReply(envelope);
        if (reply == null) {
            reply = new JSONObject();
            putQuietly(reply, "error", true);
            putQuietly(reply, "error_msg", "Unable to reach the server");
        }
        return reply;
    }

    /**
     * Stores one asset of a sync reply in TrackerState, into the Booking already kept for its id
     * (adapters hold on to those) or a new one, and returns it. "dev" is the installed device's
     * id (-1 for none); "tower" is the cell tower's fix, sent while the GPS has none; "io" holds
     * the inputs the device reports; "features" is a bit set of the device's features.
     */
    private static Booking readAsset(JSONObject item) throws JSONException {
        TrackerState state = TrackerState.getInstance();
        int id = item.getInt("id");
        Booking booking = state.getEntry(id);
        if (booking == null) {
            booking = new Booking();
            booking.bookingId = id;
        }
        booking.pickupText = item.optString("name");
        booking.dropText = item.optString("cat", null);
        booking.dropNote = item.optString("type", null);
        booking.route.routeId = item.optInt("dev", -1);
        booking.route.createdTime = item.optLong("installed", -1);
        booking.noteRequired = item.optBoolean("expired");
        booking.createdAt = item.optLong("expiry", 0);
        booking.lastSeen = item.optLong("features", 0);
        VehicleState session = booking.session;
        session.status = item.optInt("status", 0);
        session.position = item.has("lat") ? new LatLng(item.getDouble("lat"), item.getDouble("lng")) : null;
        session.speed = item.optDouble("speed", 0);
        session.heading = item.optInt("course", 0);
        session.endTime = item.optLong("ts", 0);
        session.startTime = item.optLong("since", 0);
        session.moving = item.optBoolean("power");
        session.address = item.optString("address", null);
        JSONObject tower = item.optJSONObject("tower");
        session.destination = tower == null ? null : new LatLng(tower.getDouble("lat"), tower.getDouble("lng"));
        session.odometer = tower == null ? 0 : tower.optLong("ts", 0);
        session.label = tower == null ? null : tower.optString("address", null);
        JSONObject io = item.optJSONObject("io");
        if (io == null) {
            io = new JSONObject();
        }
        booking.cancelled = io.has("ac");
        booking.scheduled = io.optBoolean("ac");
        booking.rated = io.has("engine2");
        booking.tolled = io.optBoolean("engine2");
        booking.reviewed = io.has("door");
        booking.rating = io.optInt("door", 0);
        booking.corporate = io.optBoolean("parking");
        booking.route.active = io.has("option");
        booking.autoAccept = io.optBoolean("option");
        booking.pickupIndex = io.optInt("gsm", -1);
        booking.dropIndex = io.optInt("satellites", -1);
        booking.allowCash = io.has("input");
        booking.paid = io.optBoolean("input");
        booking.confirmed = io.optBoolean("locked");
        booking.fareAmount = io.optDouble("alcohol", 0);
        ArrayList<Category> tags = new ArrayList<>();
        JSONArray tagArray = item.optJSONArray("tags");
        for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
            tags.add(new Category(i, tagArray.getString(i), "", null));
        }
        booking.routes = tags;
        state.putEntry(id, booking);
        return booking;
    }

    /**
     * Loads the customer's assets into TrackerState: every asset in the device list, those with a
     * device and a running subscription in the report list, the status counts in the options and
     * the customer's labels. Returns 200, or a failure code as syncCode gives it (-4 when the
     * reply can't be read).
     */
    public static int syncCustomerInfo(Context context) {
        JSONObject envelope = sendRequest(context, "https://tracking.example", "/json/customer/assets/", "GET", null);
        JSONObject reply = readJsonReply(envelope);
        int code = syncCode(envelope, reply);
        if (code != 200) {
            return code;
        }
        try {
            ArrayList<Integer> devices = new ArrayList<>();
            ArrayList<Integer> reports = new ArrayList<>();
            AssetSummary summary = new AssetSummary();
            JSONArray assets = reply.getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                Booking booking = readAsset(assets.getJSONObject(i));
                devices.add(booking.bookingId);
                if (booking.route.routeId >= 0 && !booking.noteRequired && booking.session.position != null) {
                    reports.add(booking.bookingId);
                }
                summary.addStatus(booking.session.status);
            }
            JSONArray labelArray = reply.optJSONArray("labels");
            String[] labels = new String[labelArray == null ? 0 : labelArray.length()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = labelArray.getString(i);
            }
            TrackerState state = TrackerState.getInstance();
            state.setLabels(labels);
            state.setDeviceList(devices);
            state.setReportList(reports);
            state.setOptions(summary);
            state.setElapsed(System.currentTimeMillis());
            state.setReady(true);
            return 200;
        } catch (JSONException e) {
            e.printStackTrace();
            return -4;
        }
    }

    /**
     * Refreshes one asset's live data (position, status, speed...) in TrackerState. Returns 200 or
     * a failure code as syncCustomerInfo does.
     */
    public static int syncAsset(Context context, int assetId) {
        JSONObject envelope = sendRequest(context, "https://tracking.example", "/json/asset/" + assetId + "/live/", "GET", null);
        JSONObject reply = readJsonReply(envelope);
        int code = syncCode(envelope, reply);
        try {
            if (code == 200) {
                readAsset(reply.getJSONObject("data"));
            }
            return code;
        } catch (JSONException e) {
            e.printStackTrace();
            return -4;
        }
    }

    /**
     * Reloads one asset in TrackerState; with speedStats the reply also gives the asset's highest
     * speed today, kept in its tracking.speed. Returns 200 or a failure code as syncAsset does.
     */
    public static int syncSingleAsset(Context context, int assetId, boolean speedStats) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("speed_stats", speedStats ? "1" : "0"));
        JSONObject envelope = sendRequest(context, "https://tracking.example", "/json/asset/" + assetId + "/", "GET", params);
        JSONObject reply = readJsonReply(envelope);
        int code = syncCode(envelope, reply);
        try {
            if (code == 200) {
                Booking booking = readAsset(reply.getJSONObject("data"));
                if (speedStats) {
                    booking.tracking.speed = reply.optDouble("max_speed", 0);
                }
            }
            return code;
        } catch (JSONException e) {
            e.printStackTrace();
            return -4;
        }
    }

    private static List<Pair<String, String>> assetParams(int[] assetIds, long from, long to) {
        List<Pair<String, String>> params = new ArrayList<>();
        for (int id : assetIds) {
            params.add(new Pair<>("assets", String.valueOf(id)));
        }
        params.add(new Pair<>("from", String.valueOf(from)));
        params.add(new Pair<>("to", String.valueOf(to)));
        return params;
    }

    /**
     * One report for the assets over [from, to] (epoch seconds), day by day: "data" maps each
     * asset id to one row per day from the first, with "dis" (metres) or "duration" (ms).
     * reportType indexes TrackerConstants.reportNames; source picks what counts as working
     * (1 to 6, as in ignitionStatusLabels); the limits and details are passed on as they are.
     * Failures give "error" true with "error_msg".
     */
    public static JSONObject getReport(Context context, int[] assetIds, int reportType, int source, long from, long to,
                                       long stopLimit, long idleLimit, long moveLimit, double speedLimit, boolean details) {
        List<Pair<String, String>> params = assetParams(assetIds, from, to);
        params.add(new Pair<>("source", String.valueOf(source)));
        params.add(new Pair<>("stop_limit", String.valueOf(stopLimit)));
        params.add(new Pair<>("idle_limit", String.valueOf(idleLimit)));
        params.add(new Pair<>("move_limit", String.valueOf(moveLimit)));
        params.add(new Pair<>("speed_limit", String.valueOf(speedLimit)));
        params.add(new Pair<>("details", details ? "1" : "0"));
        return readAssetsReply(sendRequest(context, "https://tracking.example",
                "/json/report/" + TrackerConstants.reportNames[1][reportType] + "/", "GET", params));
    }

    /**
     * How many alerts of each type the assets raised in [from, to] (epoch seconds): "data" maps
     * each asset id to rows of "type" and "count". Failures give "error" true with "error_msg".
     */
    public static JSONObject getAlertCount(Context context, int[] assetIds, long from, long to) {
        return readAssetsReply(sendRequest(context, "https://tracking.example", "/json/alerts/count/", "GET",
                assetParams(assetIds, from, to)));
    }

    /**
     * The asset's recorded points in [from, to] (epoch seconds), oldest first, in "data".
     * "response_code" is 200, 2 when the session has ended, or another failure code with
     * "error_msg".
     */
    public static JSONObject getLocationHistory(Context context, int assetId, long from, long to) {
        JSONObject envelope = sendRequest(context, "https://tracking.example", "/json/asset/" + assetId + "/history/", "GET",
                assetParams(new int[0], from, to));
        JSONObject reply = readAssetsReply(envelope);
        int code = syncCode(envelope, readJsonReply(envelope));
        putQuietly(reply, "response_code", code);
        if (code != 200 && !reply.has("error_msg")) {
            putQuietly(reply, "error_msg", "Error " + code);
        }
        return reply;
    }

    /** A moment in milliseconds as a date, e.g. "05 Mar 2024". */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(millis));
    }

    /** The time of day of a moment in milliseconds, e.g. "02:20:05 PM". */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH).format(new Date(millis));
    }

    /**
     * Day and time of a moment given in milliseconds, e.g. "05-03-2024 14:20".
     */
    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(new Date(millis));
    }

    /** A date with the given separator, e.g. "05/03/2024" for "/". */
    public static String formatDateWithSeparator(long millis, String separator) {
        return new SimpleDateFormat("dd" + separator + "MM" + separator + "yyyy", Locale.ENGLISH).format(new Date(millis));
    }

    /** Date and time with the given date separator, e.g. "05/03/2024 02:20:05 PM" for "/". */
    public static String formatDateTimeWithSeparator(long millis, String separator) {
        return formatDateWithSeparator(millis, separator) + " " + formatTime(millis);
    }

    /** A length of time in milliseconds as hours, minutes and seconds, e.g. "26:05:09". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The value rounded half up to the given decimal places, e.g. 12.3456 to 3 places gives 12.346. */
    public static double roundDouble(double value, int places) {
        return new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The drawable with its own size as bounds, ready for setCompoundDrawables. */
    public static Drawable getDrawableById(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /**
     * The colour of an asset status: 1 stopped, 2 idle, 3 working, 4 moving, 5 offline; others
     * (0, no data) are grey.
     */
    public static int getStatusColor(Context context, int status) {
        int[] colors = {Color.GRAY, 0xFFC62828, 0xFFF9A825, 0xFF1565C0, 0xFF2E7D32, 0xFF6D4C41};
        return colors[status >= 1 && status <= 5 ? status : 0];
    }

    /** The name of an asset status, as getStatusColor numbers them. */
    public static String getLocalizedLabel(Context context, int status) {
        return context.getResources().getStringArray(R.array.asset_status_labels)[status >= 1 && status <= 5 ? status : 0];
    }

    /** The plain status icon (a dot in the status colour) for status 0 to 5. */
    public static int getStatusIconRes(int status) {
        int[] icons = {R.drawable.ic_status_0, R.drawable.ic_status_1, R.drawable.ic_status_2, R.drawable.ic_status_3,
                R.drawable.ic_status_4, R.drawable.ic_status_5};
        return icons[status >= 1 && status <= 5 ? status : 0];
    }

    /**
     * The icon of an asset of the category (VHL, PER, OTH) and type code (e.g. "CAR") in the
     * status: the drawable "ic_" + type name + "_" + status (e.g. ic_car_4), or the plain status
     * icon for types without their own art.
     */
    public static int getAssetIconResId(Context context, int status, String category, String type) {
        String name = null;
        for (int group = 0; group < TrackerConstants.vehicleCategories.length; group++) {
            int index = Arrays.asList(TrackerConstants.vehicleTypeCodeGroups[group]).indexOf(type);
            if (TrackerConstants.vehicleCategories[group].equals(category) && index >= 0) {
                name = TrackerConstants.vehicleTypeNameGroups[group][index];
            }
        }
        int id = name == null || name.isEmpty() ? 0
                : context.getResources().getIdentifier("ic_" + name + "_" + status, "drawable", context.getPackageName());
        return id != 0 ? id : getStatusIconRes(status);
    }

    /**
     * A map marker's image: the icon turned by rotation degrees over the title in the colour.
     */
    public static Bitmap createMarkerBitmap(Context context, LayoutInflater inflater, String title, int iconResId, int color, float rotation) {
        View markerLayout = inflater.inflate(R.layout.marker_layout, null);
        TextView titleText = markerLayout.findViewById(R.id.marker_vehicle_text);
        ImageView icon = markerLayout.findViewById(R.id.marker_vehicle_icon);
        titleText.setText(title);
        titleText.setTextColor(color);
        icon.setImageDrawable(getDrawableById(context, iconResId));
        icon.setRotation(rotation);
        markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, markerLayout.getMeasuredWidth()), Math.max(1, markerLayout.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        markerLayout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A marker icon of the drawable drawn at width x height pixels. */
    public static BitmapDescriptor createMarkerDescriptor(Context context, int resId, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = getDrawableById(context, resId);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /** A marker icon of the drawable at 32 dp. */
    public static BitmapDescriptor createMarkerIcon(Context context, int resId) {
        int size = dpToPx(context, 32);
        return createMarkerDescriptor(context, resId, size, size);
    }

    /**
     * Slides the marker to the position over duration ms on the main thread and, with an angle
     * interpolator, turns it to the rotation on the way.
     */
    public static void animateMarker(final Marker marker, final LatLng position, final float rotation, long duration,
                                     final LatLngInterpolator latLngInterpolator, final AngleInterpolator angleInterpolator) {
        final LatLng start = marker.getPosition();
        final float startRotation = marker.getRotation();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                marker.setPosition(latLngInterpolator.interpolate(fraction, start, position));
                if (angleInterpolator != null) {
                    marker.setRotation(angleInterpolator.interpolateAngle(fraction, startRotation, rotation));
                }
            }
        });
        animator.start();
    }

    /** Slides the marker to the position over duration ms, keeping its rotation. */
    public static void animateMarkerPosition(Marker marker, LatLng position, long duration, LatLngInterpolator interpolator) {
        animateMarker(marker, position, marker.getRotation(), duration, interpolator, null);
    }

    // (end of assets)

    // ---- Asset tabs: asset info, POIs, shared locations, directions, groups ----

    // (end of asset tabs)

    // ---- Users and roles ----

    // (end of users and roles)

    // ---- Alerts: inbox, reports, settings, geofences ----

    // (end of alerts)

    // ---- Billing and payments ----

    // (end of billing and payments)

    // ---- BMS, DBMS and DAuth ----

    // (end of bms, dbms and dauth)
}

/*
 * Holds the app's server calls and shared helpers as static methods with no instance state. Every
 * call goes through sendRequest, which returns a status envelope; readJsonReply, readJsonOrError,
 * callTrackingApi and syncCode turn that envelope into a JSON reply or a result code. The shared
 * state is the process-wide default CookieManager, whose session and CSRF cookies are copied to
 * each host before a call and saved to preferences after it, and the TrackerState singleton, which
 * the sync methods fill. Network calls block, so they must run off the main thread, and a
 * java.net.CookieManager must already be the default CookieHandler.
 */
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
        // The envelope starts as -1 with an empty type and body, so an early return or a caught
        // exception still hands back all three keys.
        JSONObject result = new JSONObject();
        try {
            result.put("response_code", -1);
            result.put("content_type", "");
            result.put("response", "");

            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            // Connectivity is checked first, so an offline device fails at once with -2 instead of
            // waiting out the connect timeout; a missing connectivity service counts as offline.
            if (network == null || !network.isConnected()) {
                result.put("response_code", -2);
                return result;
            }

            // The params are encoded once and used either as the query string for GET or as the
            // form body for every other method.
            String query = encodeParams(params);
            boolean get = method.equals("GET");
            String address = baseUrl + uri;
            // Joins with & when uri already holds a query. For example, uri "/json/users/?x=1"
            // with page 2 gives "/json/users/?x=1&page=2"; an empty query adds nothing.
            if (get && !query.isEmpty()) {
                address += (uri.contains("?") ? "&" : "?") + query;
            }

            // This is cast, as in the cookie helpers, so the default handler must be a
            // java.net.CookieManager before any call.
            CookieManager cookies = (CookieManager) CookieHandler.getDefault();
            HttpURLConnection connection = openConnection(baseUrl, address);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Referer", baseUrl + "/");
            HttpCookie csrf = newestCookie(cookies, "csrftoken");
            // The CSRF header carries the value of the newest csrftoken cookie, and only on
            // non-GET requests; without such a cookie the request goes out without the header.
            if (!get && csrf != null) {
                connection.setRequestProperty("X-CSRFToken", csrf.getValue());
            }
            if (!get) {
                // setDoOutput and every header must be set before getOutputStream, because opening
                // the body connects. A non-GET request always writes a body, even an empty one.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }

            // getResponseCode sends the request if it is not sent yet and blocks until the status
            // arrives; a connect or read timeout surfaces here as SocketTimeoutException.
            int code = connection.getResponseCode();
            // From 400 up the body sits in the error stream; getErrorStream can return null when
            // there is no body, which leaves the response empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            result.put("response_code", code);
            String type = connection.getContentType();
            result.put("content_type", type == null ? "" : type);
            result.put("response", in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8));
            connection.disconnect();

            // Cookies are saved only after a full exchange; the catch paths skip this step.
            CookiePersistence.saveAllCookies(context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE));
        } catch (SocketTimeoutException e) {
            // Timeouts are told apart from other failures. A connect past 15 s or a read past 30 s
            // gives -3; everything else, such as a bad URL, a refused connection or an I/O error,
            // gives -1.
            putQuietly(result, "response_code", -3);
        } catch (Exception e) {
            e.printStackTrace();
            putQuietly(result, "response_code", -1);
        }
        return result;
    }

    /** A connection to address on baseUrl's host, which gets the session's cookies first. */
    private static HttpURLConnection openConnection(String baseUrl, String address) throws Exception {
        // This runs before the URL is opened, so the cookie store already holds the session for
        // this host when the connection picks up its cookies.
        shareSessionCookies(new URI(baseUrl));
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * Parses the body of a 200 JSON reply. Anything else gives an object with "error" true and
     * "error_msg" set (the reply's text for other statuses), or null when the server couldn't be
     * reached at all.
     */
    static JSONObject readJsonReply(JSONObject response) {
        try {
            int code = response.getInt("response_code");
            // Negative codes are sendRequest's own failures (no server, no network, timeout), so
            // there is no reply to read.
            if (code < 0) {
                return null;
            }
            // Only status 200 with a content type containing "json" is parsed. A 200 body that is
            // not valid JSON throws and gives null, the same as an unreachable server.
            if (code == 200 && response.getString("content_type").contains("json")) {
                return new JSONObject(response.getString("response"));
            }
            JSONObject error = new JSONObject();
            error.put("error", true);
            // For any other status the raw body becomes the message; for example, a 500 that
            // returns an HTML page puts that HTML in "error_msg".
            error.put("error_msg", code == 200 ? "Invalid response type" : response.getString("response"));
            return error;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every element must be a Pair, or the cast throws ClassCastException. Keys and values pass
     * through String.valueOf, so a null value is sent as "null". URLEncoder turns spaces into +
     * and & into %26: ("name", "a b&c") gives "name=a+b%26c". Repeated keys are kept in order, as
     * assetParams needs.
     */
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

    /**
     * Reads to the end of the stream in 8 KB chunks and then closes it; the whole body is held in
     * memory.
     */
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
    private static void shareSessionCookies(URI target) {
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        for (String name : new String[] {"sessionid", "csrftoken"}) {
            // The cookie is added under the target URI, so a cookie first set by one host is sent
            // to the other hosts too.
            HttpCookie newest = newestCookie(cookieManager, name);
            if (newest != null) {
                cookieManager.getCookieStore().add(target, newest);
            }
        }
    }

    /**
     * Keeps the last match in the store's getCookies list, so when several cookies share a name,
     * the one that wins follows the store's listing order. Returns null when none matches.
     */
    private static HttpCookie newestCookie(CookieManager cookieManager, String name) {
        HttpCookie newest = null;
        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            if (cookie.getName().equals(name)) {
                newest = cookie;
            }
        }
        return newest;
    }

    /**
     * Swallows the JSONException that put can throw for a null key or a non-finite number, so
     * callers, including catch blocks, need no try block.
     */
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
        // max starts at -1, so a null or empty string gives a zero-length array. For example, "3,
        // 7,1" gives ids 3, 7 and 1, max 7, and an 8-slot array with slots 1, 3 and 7 true. Blank
        // parts, as in "3,,7", are skipped and duplicates set the same slot. A part that is not a
        // number throws NumberFormatException before TrackerState is touched.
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
        // The username stored in the app's shared preferences names a second preferences file that
        // holds this user's own values, so each user keeps separate permissions.
        String username = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", "");
        context.getSharedPreferences(username, Context.MODE_PRIVATE).edit().putString("perms", perms).apply();
        storeModulePermissions(perms);
    }

    /**
     * Loads the signed-in customer into TrackerState, with the permissions when the server's are
     * newer than "perms_ts", the counts of unread messages and of today's alerts, and the
     * customer's assets. Returns 0 on success, 2 when no valid session exists, or the
     * sendRequest failure code (-1, -2, -3); any other server status counts as -1.
     */
    public static int syncCustomerWithPerms(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
        SharedPreferences userPrefs = context.getSharedPreferences(prefs.getString("username", ""), Context.MODE_PRIVATE);
        List<Pair<String, String>> params = new ArrayList<>();
        // The stamp is read from the per-user file, so each user's first sync sends 0.
        params.add(new Pair<>("perms_ts", String.valueOf(userPrefs.getLong("perms_ts", 0))));
        JSONObject response = sendRequest(context, "https://tracking.example", "/json/customer/sync/", "GET", params);
        try {
            int code = response.getInt("response_code");
            // Checks run in order: negative sendRequest codes pass through, then 401 or 403
            // becomes 2, then any other non-200 becomes -1, so a 404 and a 500 look the same to
            // callers.
            if (code < 0) {
                return code;
            }
            if (code == 401 || code == 403) {
                return 2;
            }
            if (code != 200) {
                return -1;
            }
            // Unlike readJsonReply, this does not check the content type. A body that is not JSON,
            // or that lacks "customer", "id", "name", "ent_state" or "b_mode", throws and gives
            // -1.
            JSONObject json = new JSONObject(response.getString("response"));
            JSONObject customer = json.getJSONObject("customer");
            JSONArray modulesArray = customer.optJSONArray("modules");
            List<Integer> modules = new ArrayList<>();
            if (modulesArray != null) {
                for (int i = 0; i < modulesArray.length(); i++) {
                    modules.add(modulesArray.getInt(i));
                }
            }
            // od and sd are optional with defaults 0 and -1, and modules stays an empty list when
            // the reply has none.
            TrackerState.getInstance().setConfig(new StatusInfo(customer.getInt("id"), customer.getString("name"),
                    customer.getInt("ent_state"), customer.getInt("b_mode"), customer.optInt("od", 0),
                    customer.optInt("sd", -1), modules));
            if (json.has("perms")) {
                // Permissions are applied and saved before their stamp, and only when the reply
                // carries them; a reply without "perms" leaves the stored ones in force.
                savePermissions(context, json.getString("perms"));
                userPrefs.edit().putLong("perms_ts", json.getLong("perms_ts")).apply();
            }
            if (json.has("user_name")) {
                prefs.edit().putString("user_name", json.getString("user_name")).apply();
            }
            // The drawer's badges: unread service messages and today's alerts.
            TrackerState.getInstance().setUnseenAlertCount(json.optInt("unseen_messages"));
            TrackerState.getInstance().setAlertReportCount(json.optInt("alert_reports"));
            // The first screen of a module shows the customer's assets.
            syncCustomerInfo(context);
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
        // This goes to the separate OTP host; shareSessionCookies copies any session cookies there
        // before the call.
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
        // This pairs with a generateOtp call in mode 2, the password-change mode, which the /2/
        // path segment matches.
        return readJsonReply(sendRequest(context, "https://app.tracker.example", "/json/otp/perform/2/", "POST", params));
    }

    // ---- Places and distances ----

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        // The haversine formula on a sphere of radius 6,371,000 m; atan2 keeps it stable for very
        // close and nearly opposite points. Example: (0, 0) to (1, 0) gives dLat ≈ 0.017453 rad, a
        // ≈ 7.615e-5 and a central angle ≈ 0.017453 rad, which is about 111,195 m.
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
            // Geocoder blocks on a lookup, so this must run off the main thread. It throws
            // IOException when the service is unavailable and IllegalArgumentException for an
            // out-of-range latitude or longitude; both fall back to the given address.
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(position.latitude, position.longitude, 1);
            if (found != null && !found.isEmpty()) {
                Address place = found.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
                    text.append(i == 0 ? "" : ", ").append(place.getAddressLine(i));
                }
                if (remember) {
                    TrackerState.getInstance().addGeocodeResult(new GeocodeResult(position.latitude, position.longitude, text.toString()));
                }
                return text.toString();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return address;
    }

    // ---- GPS shell: drawer, settings, profile, push token, files, help ----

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
     * This device's id (Android's ANDROID_ID), which the server keeps with the push token.
     */
    public static String getDeviceId(Context context) {
        // The platform ties ANDROID_ID to the app's signing key and the device user, and a factory
        // reset changes it, so the server's record follows that id.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Registers the push token, with this device's id, for the signed-in user. Returns the HTTP
     * status, or a negative sendRequest failure code.
     */
    public static int registerFcmToken(Context context, String token) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", token));
        params.add(new Pair<>("device_id", getDeviceId(context)));
        // The raw status is returned without readJsonReply, so callers see codes such as 401
        // directly; sendRequest always sets response_code.
        return sendRequest(context, "https://tracking.example", "/json/fcm/register/", "POST", params).optInt("response_code", -1);
    }

    /**
     * Removes this device's push token (the one stored in the user's "fcm_token") from the
     * server. Returns the HTTP status, or a negative sendRequest failure code.
     */
    public static int unregisterFcmToken(Context context) {
        String username = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", "");
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", context.getSharedPreferences(username, Context.MODE_PRIVATE).getString("fcm_token", "")));
        params.add(new Pair<>("device_id", getDeviceId(context)));
        return sendRequest(context, "https://tracking.example", "/json/fcm/unregister/", "POST", params).optInt("response_code", -1);
    }

    /**
     * The signed-in user's profile: "data" holds username, first_name, last_name, email and phone.
     */
    public static JSONObject getProfileInfo(Context context) {
        return callTrackingApi(context, "/json/profile/", "GET", null);
    }

    /**
     * Saves the profile fields given as (name, value) pairs.
     */
    public static JSONObject updateProfile(Context context, List fields) {
        // fields must hold Pair elements, since encodeParams casts each one; the same holds for
        // every List parameter passed on below.
        return callTrackingApi(context, "/json/profile/update/", "POST", fields);
    }

    /**
     * Changes the password: old_password, new_password1 and new_password2.
     */
    public static JSONObject changePassword(Context context, List fields) {
        return callTrackingApi(context, "/json/profile/password/", "POST", fields);
    }

    /**
     * The customer's settings, in "data": "poi" and "grouping", each with "enabled".
     */
    public static JSONObject getCustomerSettings(Context context) {
        return callTrackingApi(context, "/json/customer/settings/", "GET", null);
    }

    /**
     * Saves the customer's settings, sent whole as JSON.
     */
    public static JSONObject saveCustomerSettings(Context context, JSONObject settings) {
        List<Pair<String, String>> params = new ArrayList<>();
        // The whole settings object travels as one form field holding its JSON text, for example
        // settings={"poi":{"enabled":true}} before URL encoding.
        params.add(new Pair<>("settings", settings.toString()));
        return callTrackingApi(context, "/json/customer/settings/", "POST", params);
    }

    /**
     * A content URI other apps may read for a file of the app (the provider in the manifest).
     */
    private static android.net.Uri fileUri(Context context, String path) {
        // The authority is the package name plus ".files". FileProvider throws
        // IllegalArgumentException for a path outside the folders it is set up to share.
        return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".files", new java.io.File(path));
    }

    /**
     * Opens the file in an app that views its type; says so when there is none.
     */
    public static void openFile(Context context, String path, String mimeType) {
        // The read grant lets the receiving app open the content URI without any storage
        // permission of its own.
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
        // The read grant travels with the stream extra, so whichever app is chosen can read the
        // URI.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND).setType(mimeType)
                .putExtra(android.content.Intent.EXTRA_STREAM, fileUri(context, path)).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(android.content.Intent.createChooser(intent, "Share file"));
    }

    // ---- Assets: dashboard, asset list, map, tracking, route history, commands ----

    /**
     * The sync methods' result for a reply: 200 for a JSON reply without "error", 2 when the
     * session has ended (401, 403 or an "AUTH" error), 1 for other errors the server reports, and
     * otherwise the HTTP status or the sendRequest failure code.
     */
    private static int syncCode(JSONObject envelope, JSONObject reply) {
        int code = envelope.optInt("response_code", -1);
        // The session check runs first, so it wins over every other case. For example, 200 with
        // {"error":true,"error_msg":"AUTH"} gives 2, and 200 with {"error":true} gives 1. A 200
        // whose body is not JSON leaves reply null and gives 1. A 500 gives 500. A -2 gives -2,
        // because readJsonReply returns null for negative codes.
        if (code == 401 || code == 403 || (reply != null && "AUTH".equalsIgnoreCase(reply.optString("error_msg")))) {
            return 2;
        }
        if (code != 200) {
            return code;
        }
        return reply == null || reply.optBoolean("error") ? 1 : 200;
    }

    /**
     * Stores one asset of a sync reply in TrackerState, into the Booking already kept for its id
     * (adapters hold on to those) or a new one, and returns it. "dev" is the installed device's
     * id (-1 for none); "tower" is the cell tower's fix, sent while the GPS has none; "io" holds
     * the inputs the device reports; "features" is a bit set of the device's features; "plan" is the
     * device's subscription plan.
     */
    private static Booking readAsset(JSONObject item) throws JSONException {
        TrackerState state = TrackerState.getInstance();
        // An existing Booking is changed in place. A JSONException part-way, such as a "plan"
        // without "rate", leaves it partly updated, while a new Booking is never stored, because
        // putEntry comes last.
        int id = item.getInt("id");
        Booking booking = state.getEntry(id);
        if (booking == null) {
            booking = new Booking();
            booking.bookingId = id;
        }
        booking.name = item.optString("name");
        booking.category = item.optString("cat", null);
        booking.type = item.optString("type", null);
        // route.routeId holds the device id, or -1 when the asset has none; syncCustomerInfo tests
        // it against 0.
        booking.route.routeId = item.optInt("dev", -1);
        booking.route.createdTime = item.optLong("installed", -1);
        // noteRequired holds the reply's "expired" flag, and createdAt holds its "expiry" value,
        // or 0 when absent.
        booking.noteRequired = item.optBoolean("expired");
        booking.createdAt = item.optLong("expiry", 0);
        JSONObject plan = item.optJSONObject("plan");
        // Every plan field is required once "plan" is present. Without "plan", a reused Booking
        // keeps its earlier plan values.
        if (plan != null) {
            booking.route.segment.segmentId = plan.getInt("id");
            booking.route.segment.planId = plan.getString("plan_id");
            booking.route.segment.rate = plan.getDouble("rate");
            booking.route.segment.validity = plan.getInt("validity");
            booking.route.segment.history = plan.getInt("history");
        }
        booking.features = item.optLong("features", 0);
        VehicleState session = booking.session;
        session.status = item.optInt("status", 0);
        // position is null when "lat" is absent; when "lat" is present, "lng" must be present too
        // or the read throws.
        session.position = item.has("lat") ? new LatLng(item.getDouble("lat"), item.getDouble("lng")) : null;
        session.speed = item.optDouble("speed", 0);
        session.heading = item.optInt("course", 0);
        session.endTime = item.optLong("ts", 0);
        session.startTime = item.optLong("since", 0);
        session.moving = item.optBoolean("power");
        session.address = item.optString("address", null);
        JSONObject tower = item.optJSONObject("tower");
        // The tower fix goes to destination, its time to odometer and its address to label. All
        // three are reset when "tower" is absent, so an old tower fix is not kept.
        session.destination = tower == null ? null : new LatLng(tower.getDouble("lat"), tower.getDouble("lng"));
        session.odometer = tower == null ? 0 : tower.optLong("ts", 0);
        session.label = tower == null ? null : tower.optString("address", null);
        JSONObject io = item.optJSONObject("io");
        if (io == null) {
            // A missing "io" is replaced by an empty object, so every has() below is false and
            // every opt call returns its default, for example -1 for gsm and satellites.
            io = new JSONObject();
        }
        // has() records whether the device reports an input at all, separately from its value, so
        // "ac": false differs from having no "ac" key.
        booking.hasAc = io.has("ac");
        booking.acOn = io.optBoolean("ac");
        booking.hasSecondEngine = io.has("engine2");
        booking.secondEngineOn = io.optBoolean("engine2");
        booking.hasDoor = io.has("door");
        booking.doorState = io.optInt("door", 0);
        booking.parkingOn = io.optBoolean("parking");
        // route.active records only whether "option" is reported; its value goes to optionOn.
        booking.route.active = io.has("option");
        booking.optionOn = io.optBoolean("option");
        booking.gsmSignal = io.optInt("gsm", -1);
        booking.satellites = io.optInt("satellites", -1);
        booking.hasInput = io.has("input");
        booking.inputOn = io.optBoolean("input");
        booking.locked = io.optBoolean("locked");
        booking.alcohol = io.optDouble("alcohol", 0);
        ArrayList<Category> tags = new ArrayList<>();
        JSONArray tagArray = item.optJSONArray("tags");
        // Each tag becomes a Category whose id is its index in the array, so ids restart at 0 for
        // every asset, and the list is replaced, not merged.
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
            // The lists are built locally and handed to TrackerState only after the whole reply is
            // read, so a JSONException keeps the previous lists. The Bookings themselves are
            // updated as each asset is read.
            ArrayList<Integer> devices = new ArrayList<>();
            ArrayList<Integer> reports = new ArrayList<>();
            AssetSummary summary = new AssetSummary();
            JSONArray assets = reply.getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                Booking booking = readAsset(assets.getJSONObject(i));
                devices.add(booking.bookingId);
                // An asset enters the report list only when it has a device (id 0 or more), is not
                // expired and has a known position; a device still without a fix stays out.
                if (booking.route.routeId >= 0 && !booking.noteRequired && booking.session.position != null) {
                    reports.add(booking.bookingId);
                }
                // summary counts the assets in each status; the counts become TrackerState's
                // options.
                summary.addStatus(booking.session.status);
            }
            JSONArray labelArray = reply.optJSONArray("labels");
            // A missing "labels" gives an empty array rather than null.
            String[] labels = new String[labelArray == null ? 0 : labelArray.length()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = labelArray.getString(i);
            }
            // Labels, lists, counts and sync time are set before the ready flag, which is set only
            // when the whole reply was read.
            TrackerState state = TrackerState.getInstance();
            state.setLabels(labels);
            state.setDeviceList(devices);
            state.setReportList(reports);
            state.setOptions(summary);
            state.setLastSyncTime(System.currentTimeMillis());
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
            // A non-200 code returns without reading "data", so the stored asset keeps its last
            // values.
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
                    // max_speed is stored only when it was asked for; a reply without it writes 0
                    // over any earlier value.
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
        // Each id becomes a repeated "assets" pair. For example, ids {4, 9} over 100 to 200 give
        // assets=4&assets=9&from=100&to=200; an empty array sends only from and to.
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
        // Row 1 of reportNames gives the path segment, so a reportType outside that row throws
        // ArrayIndexOutOfBoundsException before any request. Doubles are sent as Java's text, so a
        // speedLimit of 60 goes as "60.0".
        return callTrackingApi(context, "/json/report/" + TrackerConstants.reportNames[1][reportType] + "/", "GET", params);
    }

    /**
     * How many alerts of each type the assets raised in [from, to] (epoch seconds): "data" maps
     * each asset id to rows of "type" and "count". Failures give "error" true with "error_msg".
     */
    public static JSONObject getAlertCount(Context context, int[] assetIds, long from, long to) {
        return callTrackingApi(context, "/json/alerts/count/", "GET",
                assetParams(assetIds, from, to));
    }

    /**
     * The asset's recorded points in [from, to] (epoch seconds), oldest first, in "data".
     * "response_code" is 200, 2 when the session has ended, or another failure code with
     * "error_msg".
     */
    public static JSONObject getLocationHistory(Context context, int assetId, long from, long to) {
        // The asset is named in the path, so an empty id array sends only from and to.
        JSONObject envelope = sendRequest(context, "https://tracking.example", "/json/asset/" + assetId + "/history/", "GET",
                assetParams(new int[0], from, to));
        // readJsonOrError never returns null, so the puts below always have an object to write to.
        JSONObject reply = readJsonOrError(envelope);
        int code = syncCode(envelope, reply);
        // Any "response_code" the server put in the reply is overwritten. For example, status 200
        // with {"error":true} and no message gives response_code 1 and error_msg "Error 1", while
        // a 500 keeps its body text as error_msg.
        putQuietly(reply, "response_code", code);
        if (code != 200 && !reply.has("error_msg")) {
            putQuietly(reply, "error_msg", "Error " + code);
        }
        return reply;
    }

    /** A moment in milliseconds as a date, e.g. "05 Mar 2024". */
    public static String formatDate(long millis) {
        // Each call builds a new SimpleDateFormat, since instances are not thread-safe. It formats
        // in the device's default time zone, and Locale.ENGLISH keeps month names, AM/PM and
        // digits English whatever the device language.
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
        // HH is the 24-hour clock, unlike formatTime's hh with AM/PM.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(new Date(millis));
    }

    /** A date with the given separator, e.g. "05/03/2024" for "/". */
    public static String formatDateWithSeparator(long millis, String separator) {
        // The separator goes straight into the pattern, so letters in it would be read as pattern
        // letters; "/" and "-" are taken literally.
        return new SimpleDateFormat("dd" + separator + "MM" + separator + "yyyy", Locale.ENGLISH).format(new Date(millis));
    }

    /** Date and time with the given date separator, e.g. "05/03/2024 02:20:05 PM" for "/". */
    public static String formatDateTimeWithSeparator(long millis, String separator) {
        return formatDateWithSeparator(millis, separator) + " " + formatTime(millis);
    }

    /** A length of time in milliseconds as hours, minutes and seconds, e.g. "26:05:09". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Hours do not wrap at 24, and integer division drops leftover milliseconds: 3,723,999 ms
        // gives 3723 s, which formats as 01:02:03.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The value rounded half up to the given decimal places, e.g. 12.3456 to 3 places gives 12.346. */
    public static double roundDouble(double value, int places) {
        // Going through String.valueOf rounds the shortest decimal text of the double, so 2.675 to
        // 2 places gives 2.68, while the double's exact binary value would round to 2.67.
        return new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 32 dp at density 2.625 gives 84 px, and 10 dp at 1.5 gives
        // 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The drawable with its own size as bounds, ready for setCompoundDrawables. */
    public static Drawable getDrawableById(Context context, int id) {
        Drawable drawable = getDrawable(context, id);
        if (drawable != null) {
            // setCompoundDrawables draws nothing for a drawable without bounds; a null drawable is
            // passed back unchanged.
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
        // Any status outside 1 to 5, such as -1, 0 or 9, uses slot 0, grey, so the index is never
        // out of range.
        return colors[status >= 1 && status <= 5 ? status : 0];
    }

    /** The name of an asset status, as getStatusColor numbers them. */
    public static String getLocalizedLabel(Context context, int status) {
        // The string array needs at least six entries, one for each slot from 0 to 5, with the
        // same fallback to slot 0.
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
        // Every group is scanned without stopping, so when several groups match, the last one
        // wins; a type listed only under another category does not count.
        for (int group = 0; group < TrackerConstants.vehicleCategories.length; group++) {
            int index = Arrays.asList(TrackerConstants.vehicleTypeCodeGroups[group]).indexOf(type);
            if (TrackerConstants.vehicleCategories[group].equals(category) && index >= 0) {
                name = TrackerConstants.vehicleTypeNameGroups[group][index];
            }
        }
        // getIdentifier returns 0 for a missing drawable, which falls back to the plain icon. For
        // example, type CAR in status 9 looks for ic_car_9, finds none and gets ic_status_0.
        int id = name == null || name.isEmpty() ? 0
                : context.getResources().getIdentifier("ic_" + name + "_" + status, "drawable", context.getPackageName());
        return id != 0 ? id : getStatusIconRes(status);
    }

    /**
     * A map marker's image: the icon turned by rotation degrees over the title in the colour.
     */
    public static Bitmap createMarkerBitmap(Context context, LayoutInflater inflater, String title, int iconResId, int color, float rotation) {
        // The layout is inflated without a parent, so the root's layout size attributes are not
        // applied; measuring with UNSPECIFIED then gives its natural size.
        View markerLayout = inflater.inflate(R.layout.marker_layout, null);
        TextView titleText = markerLayout.findViewById(R.id.marker_vehicle_text);
        ImageView icon = markerLayout.findViewById(R.id.marker_vehicle_icon);
        titleText.setText(title);
        titleText.setTextColor(color);
        icon.setImageDrawable(getDrawableById(context, iconResId));
        icon.setRotation(rotation);
        markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // layout must follow measure and come before draw, or the views have no size and draw
        // nothing.
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
        // Bitmap.createBitmap throws for a zero width or height, hence the minimum of 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, markerLayout.getMeasuredWidth()), Math.max(1, markerLayout.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        markerLayout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A marker icon of the drawable drawn at width x height pixels. */
    public static BitmapDescriptor createMarkerDescriptor(Context context, int resId, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = getDrawableById(context, resId);
        // The bounds are reset to the target size, so the drawable is stretched to width x height
        // whatever its own size.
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
        // The start position and rotation are read once at call time, and every frame interpolates
        // from them.
        final LatLng start = marker.getPosition();
        final float startRotation = marker.getRotation();
        // Animators only run on a Looper thread and Marker must be changed on the main thread, so
        // call this there. getAnimatedFraction already passes through ValueAnimator's default
        // accelerate-decelerate curve before the LatLng interpolator maps it.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                marker.setPosition(latLngInterpolator.interpolate(fraction, start, position));
                // Without an angle interpolator the marker's rotation is left as it is.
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

    // ---- Asset tabs: asset info, POIs, shared locations, directions, groups ----

    private static List<Pair<String, String>> pointParams(String prefix, LatLng point) {
        // The prefix is put in front of both names: "from_" gives from_lat and from_lng, and an
        // empty prefix gives lat and lng.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(prefix + "lat", String.valueOf(point.latitude)));
        params.add(new Pair<>(prefix + "lng", String.valueOf(point.longitude)));
        return params;
    }

    /**
     * The asset's details: "asset_info" with "odometer" (metres) and "vehicle" (brand, model,
     * mfg_year, reg_date, rc_number, chassis_number, engine_number).
     */
    public static JSONObject getAssetInfo(Context context, int assetId) {
        return callTrackingApi(context, "/json/asset/" + assetId + "/info/", "GET", null);
    }

    /** Saves the asset's details from the form's pairs (odometer in metres). */
    public static JSONObject saveAssetInfo(Context context, int assetId, List params) {
        return callTrackingApi(context, "/json/asset/" + assetId + "/info/edit/", "POST", params);
    }

    /**
     * One page of the user's location shares: tab 1 the current locations sent, tab 2 the
     * tracking links. "data" and "final_page".
     */
    public static JSONObject getSharedLocations(Context context, int tab, int page) {
        // tab goes in the path, and page is the only parameter, so the server's default page size
        // applies.
        return callTrackingApi(context, "/json/shared-locations/" + tab + "/", "GET", pageParams(page, 0));
    }

    /** Ends the tracking link with the token. */
    public static JSONObject removeSharedLocation(Context context, String token) {
        return callTrackingApi(context, "/json/shared-location/" + token + "/delete/", "POST", null);
    }

    /**
     * Shares the asset's location (type 1, the current one) or a tracking link (type 2, with
     * "validity" and "start") with the recipient in the pairs; a link's "token" comes back.
     */
    public static JSONObject generateSharedLocation(Context context, int assetId, int type, List params) {
        // The caller's list is copied, so adding asset and type does not change it; both pairs
        // follow the caller's pairs.
        List all = new ArrayList(params);
        all.add(new Pair<>("asset", String.valueOf(assetId)));
        all.add(new Pair<>("type", String.valueOf(type)));
        return callTrackingApi(context, "/json/shared-location/add/", "POST", all);
    }

    /**
     * Distances (km) and durations (s) by road from the source to every asset of the device list
     * but sourceId: row 0 of "distances" and "durations", column 0 being the source itself and
     * the others in device-list order. An asset without a position gets null.
     */
    public static JSONObject getDistanceMatrix(Context context, int sourceId, LatLng source) {
        TrackerState state = TrackerState.getInstance();
        List<Pair<String, String>> params = new ArrayList<>();
        // The source is always the first point, which is why column 0 is the source itself.
        params.add(new Pair<>("points", source.latitude + "," + source.longitude));
        for (Object id : state.getDeviceList()) {
            // The cast unboxes id, so ids are compared by value, not by object.
            if ((Integer) id != sourceId) {
                LatLng position = state.getEntry((Integer) id).session.position;
                // An asset with no position still sends an empty point, so the columns stay
                // aligned with the device list. For example, with list [3, 5, 8], sourceId 5 and
                // asset 8 without a fix, the points are the source, asset 3, then an empty point;
                // column 1 is asset 3 and column 2, null, is asset 8.
                params.add(new Pair<>("points", position == null ? "" : position.latitude + "," + position.longitude));
            }
        }
        return callTrackingApi(context, "/json/distance-matrix/", "GET", params);
    }

    /** Routes from origin to destination: "routes", each with an encoded "geometry". */
    public static JSONObject getDirections(Context context, LatLng origin, LatLng destination) {
        // Origin and destination go as from_lat, from_lng, to_lat and to_lng.
        List<Pair<String, String>> params = pointParams("from_", origin);
        params.addAll(pointParams("to_", destination));
        return callTrackingApi(context, "/json/directions/", "GET", params);
    }

    /** The points of interest inside the polygon, a JSON ring of [lng,lat] pairs: "data". */
    public static JSONObject fetchPoisInPolygon(Context context, String polygon) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("polygon", polygon));
        return callTrackingApi(context, "/json/pois/", "GET", params);
    }

    public static JSONObject addPoi(Context context, String label, LatLng location) {
        List<Pair<String, String>> params = pointParams("", location);
        params.add(new Pair<>("label", label));
        return callTrackingApi(context, "/json/poi/add/", "POST", params);
    }

    public static JSONObject editPoi(Context context, String poiId, String label, LatLng location) {
        List<Pair<String, String>> params = pointParams("", location);
        params.add(new Pair<>("label", label));
        // poiId is placed in the path exactly as given.
        return callTrackingApi(context, "/json/poi/" + poiId + "/edit/", "POST", params);
    }

    public static JSONObject deletePoi(Context context, String poiId) {
        return callTrackingApi(context, "/json/poi/" + poiId + "/delete/", "POST", null);
    }

    /** One page of the asset groups: "data" (id, name, desc) and "last_page". */
    public static JSONObject getAssetGroups(Context context, int page) {
        return callTrackingApi(context, "/json/asset-groups/", "GET", pageParams(page, 0));
    }

    /** The assets in the group: "data", each with its "id". */
    public static JSONObject getAssetGroupAssets(Context context, int groupId) {
        return callTrackingApi(context, "/json/asset-group/" + groupId + "/assets/", "GET", null);
    }

    /** Creates a group from "name" and "description"; field errors come back in "errors". */
    public static JSONObject addAssetGroup(Context context, List params) {
        return callTrackingApi(context, "/json/asset-group/add/", "POST", params);
    }

    public static JSONObject editAssetGroup(Context context, int groupId, List params) {
        return callTrackingApi(context, "/json/asset-group/" + groupId + "/edit/", "POST", params);
    }

    /** Makes the repeated "assets" ids the group's assets. */
    public static JSONObject assignAssetsToGroup(Context context, int groupId, List params) {
        return callTrackingApi(context, "/json/asset-group/" + groupId + "/assets/assign/", "POST", params);
    }

    public static JSONObject deleteAssetGroup(Context context, int groupId) {
        return callTrackingApi(context, "/json/asset-group/" + groupId + "/delete/", "POST", null);
    }

    // ---- Users and roles ----

    /**
     * Calls an endpoint on the tracking host. The callers read "error" at once, so an unreachable
     * server gives an error reply too, never null.
     */
    private static JSONObject callTrackingApi(Context context, String path, String method, List params) {
        return readJsonOrError(sendRequest(context, "https://tracking.example", path, method, params));
    }

    private static List<Pair<String, String>> pageParams(int page, int size) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("page", String.valueOf(page)));
        // A size of 0 or less is left out so the server picks one. For example, (2, 20) gives
        // page=2&size=20, and (2, 0) gives only page=2.
        if (size > 0) {
            params.add(new Pair<>("size", String.valueOf(size)));
        }
        return params;
    }

    /** One page of the customer's users: "data" (id, state, username, names, email, phone, role) and "last_page". */
    public static JSONObject getUsers(Context context, int page) {
        return callTrackingApi(context, "/json/users/", "GET", pageParams(page, 0));
    }

    /** Creates a user from the form's pairs; field errors come back in "errors". */
    public static JSONObject addUser(Context context, List params) {
        return callTrackingApi(context, "/json/users/add/", "POST", params);
    }

    public static JSONObject editUser(Context context, int userId, List params) {
        return callTrackingApi(context, "/json/users/" + userId + "/edit/", "POST", params);
    }

    public static JSONObject setUserPassword(Context context, int userId, List params) {
        return callTrackingApi(context, "/json/users/" + userId + "/password/", "POST", params);
    }

    public static JSONObject assignRoleToUser(Context context, int userId, List params) {
        return callTrackingApi(context, "/json/users/" + userId + "/role/", "POST", params);
    }

    /** The ids of the assets the user sees, in "data". */
    public static JSONObject getVisibleAssets(Context context, int userId) {
        return callTrackingApi(context, "/json/users/" + userId + "/assets/", "GET", null);
    }

    public static JSONObject assignAssetsToUser(Context context, int userId, List params) {
        return callTrackingApi(context, "/json/users/" + userId + "/assets/assign/", "POST", params);
    }

    public static JSONObject deleteUser(Context context, int userId) {
        return callTrackingApi(context, "/json/users/" + userId + "/delete/", "POST", null);
    }

    public static JSONObject activateUser(Context context, int userId) {
        return callTrackingApi(context, "/json/users/" + userId + "/activate/", "POST", null);
    }

    public static JSONObject deactivateUser(Context context, int userId) {
        return callTrackingApi(context, "/json/users/" + userId + "/deactivate/", "POST", null);
    }

    /** One page of the customer's roles of the given size: "data" (id, name) and "last_page". */
    public static JSONObject getRolesPaged(Context context, int page, int size) {
        return callTrackingApi(context, "/json/roles/", "GET", pageParams(page, size));
    }

    /** One page of roles of the server's page size. */
    public static JSONObject getRolesPage(Context context, int page) {
        return getRolesPaged(context, page, 0);
    }

    /** Every permission a role can hold: "data" (id, name). */
    public static JSONObject getPermissions(Context context) {
        return callTrackingApi(context, "/json/permissions/", "GET", null);
    }

    public static JSONObject getRolePermissions(Context context, int roleId) {
        return callTrackingApi(context, "/json/roles/" + roleId + "/permissions/", "GET", null);
    }

    /** Creates a role from "roleName" and repeated "permissions" pairs; field errors come back in "errors". */
    public static JSONObject addRole(Context context, List params) {
        return callTrackingApi(context, "/json/roles/add/", "POST", params);
    }

    public static JSONObject editRole(Context context, int roleId, List params) {
        return callTrackingApi(context, "/json/roles/" + roleId + "/edit/", "POST", params);
    }

    public static JSONObject deleteRole(Context context, int roleId) {
        return callTrackingApi(context, "/json/roles/" + roleId + "/delete/", "POST", null);
    }

    // ---- Alerts: inbox, reports, settings, geofences ----

    /**
     * The customer's messages, newest first: "data" holds {id, title, content, timestamp (ms),
     * read}.
     */
    public static JSONObject getServiceMessages(Context context) {
        return callTrackingApi(context, "/json/messages/", "GET", null);
    }

    /**
     * Marks the messages with these ids read.
     */
    public static JSONObject markServiceMessagesRead(Context context, List ids) {
        List<Pair<String, String>> params = new ArrayList<>();
        // The ids go as one field holding a JSON array, so ids 4 and 7 give ids=[4,7] before URL
        // encoding, rather than as repeated pairs.
        params.add(new Pair<>("ids", new JSONArray(ids).toString()));
        return callTrackingApi(context, "/json/messages/read/", "POST", params);
    }

    /**
     * The alerts of the assets between from and to (Unix seconds) whose type shares a bit with
     * mask (0 for every type): "data" maps each asset id to its events, newest first.
     */
    public static JSONObject getAlertHistory(Context context, List assetIds, long from, long to, long mask) {
        List<Pair<String, String>> params = new ArrayList<>();
        // A null list sends "[]". The assets go as one JSON-array field, unlike assetParams's
        // repeated pairs.
        params.add(new Pair<>("assets", new JSONArray(assetIds == null ? new ArrayList() : assetIds).toString()));
        params.add(new Pair<>("from", String.valueOf(from)));
        params.add(new Pair<>("to", String.valueOf(to)));
        params.add(new Pair<>("mask", String.valueOf(mask)));
        return callTrackingApi(context, "/json/alerts/history/", "GET", params);
    }

    /**
     * The alert settings of the customer's assets: "assets", their "devices" with the functions
     * they support, the "support_list" of alert types, "alerts", "fence_alerts" and "geofences".
     */
    public static JSONObject getAlertSettings(Context context) {
        return callTrackingApi(context, "/json/alerts/settings/", "GET", null);
    }

    /**
     * Sends the changes to the alert settings ({"alerts": {add, update, del}, "fence_alerts":
     * ...}). A username and password, when given, are checked against the signed-in user's.
     */
    public static JSONObject saveAlertSettings(Context context, JSONObject alerts, String username, String password) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("alerts", alerts.toString()));
        // Without a username, neither credential is sent; with one, a null password is sent as the
        // text "null" through encodeParams.
        if (username != null) {
            params.add(new Pair<>("username", username));
            params.add(new Pair<>("password", password));
        }
        return callTrackingApi(context, "/json/alerts/settings/", "POST", params);
    }

    /**
     * The customer's geofences: "data" holds {id, type (1 circle, 2 polygon), name, center,
     * radius, poly_lats, poly_lngs, poly_bounds}.
     */
    public static JSONObject getGeofences(Context context) {
        return callTrackingApi(context, "/json/geofences/", "GET", null);
    }

    /**
     * Adds a circle fence; the reply's "id" is the new fence's.
     */
    public static JSONObject addGeofence(Context context, String name, LatLng center, double radius) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("name", name));
        params.addAll(pointParams("", center));
        // radius is sent as Java's double text, for example 250.0.
        params.add(new Pair<>("radius", String.valueOf(radius)));
        return callTrackingApi(context, "/json/geofences/add/", "POST", params);
    }

    /**
     * Saves a fence: its name, and the centre and radius of a circle or the points of a polygon.
     */
    public static JSONObject editGeofence(Context context, int id, int type, String name, LatLng center, double radius, double[] lats, double[] lngs, double[] bounds) {
        List<Pair<String, String>> params = new ArrayList<>();
        // All fields are sent for both fence types. new JSONArray throws JSONException for a null
        // array; the pairs added before it are still sent, and the later ones are not.
        try {
            params.add(new Pair<>("type", String.valueOf(type)));
            params.add(new Pair<>("name", name));
            params.addAll(pointParams("", center));
            params.add(new Pair<>("radius", String.valueOf(radius)));
            params.add(new Pair<>("poly_lats", new JSONArray(lats).toString()));
            params.add(new Pair<>("poly_lngs", new JSONArray(lngs).toString()));
            params.add(new Pair<>("poly_bounds", new JSONArray(bounds).toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return callTrackingApi(context, "/json/geofences/" + id + "/edit/", "POST", params);
    }

    /**
     * Deletes the fence.
     */
    public static JSONObject deleteGeofence(Context context, int id) {
        return callTrackingApi(context, "/json/geofences/" + id + "/delete/", "POST", null);
    }

    /**
     * The folder where the app saves the reports and documents it downloads.
     */
    public static java.io.File getDocumentsDir(Context context) {
        // getExternalFilesDir returns null when shared storage is not available; the folder
        // belongs to the app and is removed with it.
        return context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
    }

    // ---- Billing and payments ----

    /**
     * The customer's bills (invoices), newest first: "data" holds id, number, date, amount,
     * remaining and over_credit.
     */
    public static JSONObject getBills(Context context) {
        return callTrackingApi(context, "/json/billing/bills/", "GET", null);
    }

    /**
     * The customer's bills that are not fully paid, oldest first, as getBills gives them.
     */
    public static JSONObject getDueBills(Context context) {
        return callTrackingApi(context, "/json/billing/bills/due/", "GET", null);
    }

    /**
     * Saves the bill's PDF under the app's files ("bills") and returns its path, or null when it
     * can't be had.
     */
    public static String downloadBill(Context context, int billId) {
        try {
            // This calls openConnection directly rather than sendRequest, so there is no network
            // check, the body is read as bytes, and cookies are not saved afterwards.
            HttpURLConnection connection = openConnection("https://tracking.example", "https://tracking.example/json/billing/bill/" + billId + "/pdf/");
            if (connection.getResponseCode() != 200) {
                return null;
            }
            // The file name depends only on the bill id, so a second download overwrites the
            // first; mkdirs creates the "bills" folder on first use.
            java.io.File file = new java.io.File(context.getFilesDir(), "bills/bill_" + billId + ".pdf");
            file.getParentFile().mkdirs();
            try (OutputStream out = new java.io.FileOutputStream(file)) {
                // The whole PDF is read into memory before it is written.
                out.write(readAll(connection.getInputStream()));
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void openPdf(Context context, String path) {
        // The path usually comes from downloadBill; it goes through fileUri, so it must lie under
        // a folder the provider shares.
        openFile(context, path, "application/pdf");
    }

    public static void sharePdf(Context context, String path) {
        shareFile(context, path, "application/pdf");
    }

    /**
     * The customer's payments, newest first: "data" holds date, status, mode, details and amount.
     */
    public static JSONObject getTransactions(Context context) {
        return callTrackingApi(context, "/json/billing/transactions/", "GET", null);
    }

    /**
     * The recharge plans: "data" holds id, plan_id, rate (per device), validity and history (days).
     */
    public static JSONObject fetchPlans(Context context) {
        return callTrackingApi(context, "/json/billing/plans/", "GET", null);
    }

    /**
     * Asks for a payment order of the type ("recharge": "amount" and "recharge" with the "plan"
     * and its "devices"). The reply has "request_id" and, in "data", the Checkout options.
     */
    public static JSONObject postRequest(Context context, JSONObject request, String type) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("data", request.toString()));
        // The path is built from type, so "recharge" gives /json/billing/recharge/request/, the
        // same recharge path that verifyPayment then checks.
        return callTrackingApi(context, "/json/billing/" + type + "/request/", "POST", params);
    }

    /**
     * Has the server check the recharge's payment (razorpay_order_id, razorpay_payment_id and
     * razorpay_signature); when it is paid, the devices are recharged and "msg" says so.
     */
    public static JSONObject verifyPayment(Context context, int requestId, List payload) {
        // requestId is the "request_id" of the postRequest reply, and the payload pairs are sent
        // as the form body.
        return callTrackingApi(context, "/json/billing/recharge/" + requestId + "/verify/", "POST", payload);
    }

    /**
     * Asks for an order of another payment ("amount", "type", "description"); the server's own
     * callback address is used unless one is given. The reply is as postRequest's.
     */
    public static JSONObject requestPayment(Context context, JSONObject request, String callbackUrl) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("data", request.toString()));
        // Without a callback address no callback_url pair is sent.
        if (callbackUrl != null) {
            params.add(new Pair<>("callback_url", callbackUrl));
        }
        return callTrackingApi(context, "/json/billing/payment/request/", "POST", params);
    }

    /**
     * Has the server check another payment's Checkout result, as verifyPayment does.
     */
    public static JSONObject sendPaymentResponse(Context context, int requestId, List fields) {
        return callTrackingApi(context, "/json/billing/payment/" + requestId + "/verify/", "POST", fields);
    }

    public static Drawable getDrawable(Context context, int id) {
        // ContextCompat loads the drawable in the same way on every API level the app supports.
        return ContextCompat.getDrawable(context, id);
    }

    // ---- BMS, DBMS and DAuth ----

    /**
     * Sends a command to the asset's device, e.g. 24 to turn a battery on and 25 to turn it off.
     * The reply has "error" and "error_msg", or "result", the server's message.
     */
    public static JSONObject sendAssetCommand(Context context, int assetId, int operation) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("operation", String.valueOf(operation)));
        // Going through callTrackingApi, an unreachable server still gives an "error" reply, never
        // null.
        return callTrackingApi(context, "/json/asset/" + assetId + "/command/", "POST", params);
    }
}

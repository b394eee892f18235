/*
 * Serves the sign-in endpoints from the stub server's shared JSON data. That data holds one OTP
 * per username under "otps", with its mode and a five-minute expiry, replaced by a newer request
 * and removed once accepted; tokens under "device_tokens" naming a username; and the server's
 * session map. Routes registered with true are those whose handlers rely on the caller's session.
 * Both login handlers end in signIn, which refuses once open sessions reach max_devices; with 3
 * open and a limit of 2, the reply gives excess 2. The device-limit pages take that token from the
 * path and, once a sign-out leaves the user under the limit, drop it and open a session.
 */
package server;

import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's sign-in endpoints: login by password or OTP (with the device limit), OTP
 * password reset, the customer and permission sync, logout and the device pages.
 */
final class Accounts {
    private static final SecureRandom random = new SecureRandom();

    private Accounts() {
    }

    static void register(StubServer server) {
        server.route("POST", "/json/login/", false, Accounts::passwordLogin);
        server.route("POST", "/json/otp/generate/", false, Accounts::generateOtp);
        server.route("POST", "/json/otp/perform/1/", false, Accounts::otpLogin);
        server.route("POST", "/json/otp/perform/2/", false, Accounts::otpPasswordReset);
        server.route("GET", "/json/customer/sync/", true, Accounts::customerSync);
        server.route("GET", "/json/logout/", true, Accounts::logout);
        server.route("GET", "/list-device-delete-login/([^/]+)/android/", false, Accounts::deviceLimitPage);
        server.route("POST", "/list-device-delete-login/([^/]+)/android/", false, Accounts::deviceLimitRemove);
        server.route("GET", "/manage-user-devices/android/", true, call -> devicesPage(call, call.user(), null));
        server.route("POST", "/manage-user-devices/android/", true, Accounts::manageDevicesRemove);
    }

    /** The customer as the app reads it at login and sync. */
    static JSONObject customerJson(StubServer server, JSONObject user) throws Exception {
        JSONObject customer = server.find("customers", "id", user.get("customer"));
        JSONObject json = new JSONObject();
        for (String key : new String[] {"id", "name", "ent_state", "b_mode", "od", "sd", "modules"}) {
            if (customer.has(key)) {
                json.put(key, customer.get(key));
            }
        }
        return json;
    }

    /** The user's permission ids, from the role, comma-separated. */
    static String perms(StubServer server, JSONObject user) {
        JSONObject role = server.find("roles", "id", user.opt("role"));
        JSONArray ids = role == null ? new JSONArray() : role.optJSONArray("perms");
        StringBuilder perms = new StringBuilder();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            perms.append(i == 0 ? "" : ",").append(ids.optInt(i));
        }
        return perms.toString();
    }

    private static long permsTs(StubServer server, JSONObject user) {
        JSONObject role = server.find("roles", "id", user.opt("role"));
        return role == null ? 1 : role.optLong("perms_ts", 1);
    }

    /**
     * Opens a session for the user unless the device limit is reached; then the reply names a
     * token for the device-limit page and how many devices are too many.
     */
    private static Reply signIn(Call call, JSONObject user, JSONObject reply) throws Exception {
        List<String> open = call.server.sessionsOf(user.getString("username"));
        int limit = user.optInt("max_devices", Integer.MAX_VALUE);
        if (open.size() >= limit) {
            String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            call.server.data.getJSONObject("device_tokens").put(token, user.getString("username"));
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("excess", open.size() - limit + 1);
            reply.put("login", "SLIMIT");
            reply.put("error", true);
            reply.put("error_msg", "You are logged in on " + open.size() + " devices, the most allowed is " + limit + ".");
            reply.put("data", data);
            return Reply.json(reply);
        }
        String session = call.server.openSession(user.getString("username"), call.header("User-Agent"));
        return Reply.json(reply).cookie("sessionid", session);
    }

    private static Reply passwordLogin(Call call) throws Exception {
        JSONObject user = call.server.find("users", "username", call.param("username"));
        JSONObject reply = new JSONObject();
        if (user == null || !user.getString("password").equals(call.param("password")) || !user.optBoolean("active", true)) {
            reply.put("login", "UNAUTH");
            reply.put("error_msg", "Incorrect username or password.");
            return Reply.json(reply);
        }
        reply.put("login", "SUCCESS");
        reply.put("customer", customerJson(call.server, user));
        reply.put("perms", perms(call.server, user));
        reply.put("user_name", user.getString("name"));
        return signIn(call, user, reply);
    }

    private static Reply generateOtp(Call call) throws Exception {
        JSONObject user = call.server.find("users", "username", call.param("username"));
        if (user == null) {
            return Reply.error("No account with this username.");
        }
        JSONObject otp = new JSONObject();
        otp.put("otp", String.format("%06d", random.nextInt(1000000)));
        otp.put("mode", call.intParam("mode", 1));
        otp.put("expires", System.currentTimeMillis() + 5 * 60 * 1000);
        call.server.data.getJSONObject("otps").put(user.getString("username"), otp);
        JSONObject reply = new JSONObject();
        reply.put("error", false);
        return Reply.json(reply);
    }

    /** True when the OTP is the one sent to the user for this mode and still valid; it is used up. */
    private static boolean takeOtp(Call call, JSONObject user, int mode) throws Exception {
        JSONObject otps = call.server.data.getJSONObject("otps");
        JSONObject otp = user == null ? null : otps.optJSONObject(user.getString("username"));
        if (otp == null || otp.getInt("mode") != mode || otp.getLong("expires") < System.currentTimeMillis()
                || !otp.getString("otp").equals(call.param("otp"))) {
            return false;
        }
        otps.remove(user.getString("username"));
        return true;
    }

    private static Reply otpLogin(Call call) throws Exception {
        JSONObject user = call.server.find("users", "username", call.param("username"));
        if (!takeOtp(call, user, 1)) {
            return Reply.error("Invalid or expired OTP.");
        }
        JSONObject reply = new JSONObject();
        reply.put("error", false);
        return signIn(call, user, reply);
    }

    /** Why the new password and its repetition can't be set, or null when they can. */
    static String passwordProblem(String password, String again) {
        if (password == null || password.length() < 6) {
            return "The password must have at least 6 characters.";
        }
        return password.equals(again) ? null : "The two passwords don't match.";
    }

    private static Reply otpPasswordReset(Call call) throws Exception {
        JSONObject user = call.server.find("users", "username", call.param("username"));
        String password = call.param("new_password1");
        String problem = passwordProblem(password, call.param("new_password2"));
        if (problem != null) {
            return Reply.error(problem);
        }
        if (!takeOtp(call, user, 2)) {
            return Reply.error("Invalid or expired OTP.");
        }
        user.put("password", password);
        JSONObject reply = new JSONObject();
        reply.put("error", false);
        return Reply.json(reply);
    }

    private static Reply customerSync(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject reply = new JSONObject();
        reply.put("customer", customerJson(call.server, user));
        reply.put("user_name", user.getString("name"));
        reply.put("unseen_messages", unseenMessages(call.server, user.getInt("customer")));
        reply.put("alert_reports", alertsToday(call.server, user.getInt("customer")));
        long permsTs = permsTs(call.server, user);
        String known = call.param("perms_ts");
        if (known == null || Long.parseLong(known) < permsTs) {
            reply.put("perms", perms(call.server, user));
            reply.put("perms_ts", permsTs);
        }
        return Reply.json(reply);
    }

    /** The customer's service messages not read yet. */
    private static int unseenMessages(StubServer server, int customer) {
        int count = 0;
        JSONArray messages = server.list("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message.optInt("customer") == customer && !message.optBoolean("read")) {
                count++;
            }
        }
        return count;
    }

    /** The alerts of the customer's assets in the last 24 hours. */
    private static int alertsToday(StubServer server, int customer) {
        int count = 0;
        JSONArray alerts = server.list("alert_history");
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            JSONObject asset = server.find("assets", "id", alert.opt("asset"));
            if (asset != null && asset.optInt("customer") == customer && alert.optLong("ago") < 86400) {
                count++;
            }
        }
        return count;
    }

    private static Reply logout(Call call) throws Exception {
        call.server.sessions.remove(call.sessionId());
        JSONObject reply = new JSONObject();
        reply.put("result", "SUCCESS");
        return Reply.json(reply);
    }

    /** A plain page listing the user's signed-in devices, each with a button that signs it out. */
    private static Reply devicesPage(Call call, JSONObject user, String note) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><h3>Signed-in devices</h3>");
        if (note != null) {
            html.append("<p>").append(note).append("</p>");
        }
        for (String id : call.server.sessionsOf(user.getString("username"))) {
            JSONObject session = call.server.sessions.get(id);
            html.append("<form method=\"post\"><input type=\"hidden\" name=\"session\" value=\"").append(id)
                    .append("\">").append(new java.util.Date(session.getLong("started"))).append(' ')
                    .append(session.optString("agent")).append(" <button>Sign out</button></form>");
        }
        return Reply.html(html.append("</body></html>").toString());
    }

    private static JSONObject tokenUser(Call call) throws Exception {
        String username = call.server.data.getJSONObject("device_tokens").optString(call.group(1), null);
        return username == null ? null : call.server.find("users", "username", username);
    }

    private static Reply deviceLimitPage(Call call) throws Exception {
        JSONObject user = tokenUser(call);
        if (user == null) {
            return Reply.status(404, "This link has expired.");
        }
        return devicesPage(call, user, "Sign out of " + call.intParam("excess", 1) + " device(s) to continue.");
    }

    /**
     * Signs the chosen device out; once the user is under the limit, this device is signed in,
     * and the page hands over to the app through its bridge.
     */
    private static Reply deviceLimitRemove(Call call) throws Exception {
        JSONObject user = tokenUser(call);
        if (user == null) {
            return Reply.status(404, "This link has expired.");
        }
        signOut(call, user);
        if (call.server.sessionsOf(user.getString("username")).size() >= user.optInt("max_devices", Integer.MAX_VALUE)) {
            return devicesPage(call, user, "Still too many devices.");
        }
        call.server.data.getJSONObject("device_tokens").remove(call.group(1));
        String id = call.server.openSession(user.getString("username"), call.header("User-Agent"));
        return Reply.html("<html><body>Signed in.<script>Android.goToStart('')</script></body></html>").cookie("sessionid", id);
    }

    /** Signs out the session the form names if it is the user's. */
    private static void signOut(Call call, JSONObject user) throws Exception {
        JSONObject session = call.server.sessions.get(call.param("session"));
        if (session != null && session.optString("username").equals(user.getString("username"))) {
            call.server.sessions.remove(call.param("session"));
        }
    }

    private static Reply manageDevicesRemove(Call call) throws Exception {
        JSONObject user = call.user();
        signOut(call, user);
        return devicesPage(call, user, "Device signed out.");
    }
}

package server;

import static server.StubServer.ok;

import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's endpoints for the GPS module's shell: profile, settings, push tokens.
 */
final class Shell {
    private Shell() {
    }

    static void register(StubServer server) {
        server.route("POST", "/json/fcm/register/", true, Shell::registerToken);
        server.route("POST", "/json/fcm/unregister/", true, Shell::unregisterToken);
        server.route("GET", "/json/profile/", true, Shell::profile);
        server.route("POST", "/json/profile/update/", true, Shell::updateProfile);
        server.route("POST", "/json/profile/password/", true, Shell::changePassword);
        server.route("GET", "/json/customer/settings/", true, Shell::customerSettings);
        server.route("POST", "/json/customer/settings/", true, Shell::saveCustomerSettings);
    }

    /** Keeps the token for the user, one record per token. */
    private static Reply registerToken(Call call) throws Exception {
        String token = call.param("token");
        if (token == null || token.isEmpty()) {
            return Reply.status(400, "No token.");
        }
        call.server.remove("fcm_tokens", "token", token);
        call.server.list("fcm_tokens").put(new JSONObject().put("token", token).put("username", call.user().getString("username")));
        return Reply.json(ok());
    }

    private static Reply unregisterToken(Call call) throws Exception {
        JSONObject record = call.server.find("fcm_tokens", "token", call.param("token"));
        if (record != null && record.getString("username").equals(call.user().getString("username"))) {
            call.server.remove("fcm_tokens", "token", call.param("token"));
        }
        return Reply.json(ok());
    }

    /** The user's profile: "name" holds the first name and, after the first space, the last. */
    private static Reply profile(Call call) throws Exception {
        JSONObject user = call.user();
        String[] name = user.optString("name").split(" ", 2);
        JSONObject data = new JSONObject().put("username", user.getString("username")).put("first_name", name[0])
                .put("last_name", name.length > 1 ? name[1] : "").put("email", user.optString("email", user.getString("username")))
                .put("phone", user.optString("phone"));
        return Reply.json(ok().put("data", data));
    }

    private static Reply updateProfile(Call call) throws Exception {
        JSONObject user = call.user();
        String username = call.param("username");
        if (username == null || username.isEmpty() || call.param("first_name") == null || call.param("first_name").isEmpty()) {
            return Reply.error("Username and first name are required.");
        }
        JSONObject other = call.server.find("users", "username", username);
        if (other != null && other != user) {
            return Reply.error("This username is taken.");
        }
        for (JSONObject session : call.server.sessions.values()) {
            if (session.optString("username").equals(user.getString("username"))) {
                session.put("username", username);
            }
        }
        String last = call.param("last_name") == null ? "" : call.param("last_name").trim();
        user.put("username", username).put("name", (call.param("first_name").trim() + " " + last).trim())
                .put("email", call.param("email")).put("phone", call.param("phone"));
        return Reply.json(ok());
    }

    private static Reply changePassword(Call call) throws Exception {
        JSONObject user = call.user();
        String password = call.param("new_password1");
        if (!user.getString("password").equals(call.param("old_password"))) {
            return Reply.error("Your old password was entered incorrectly.");
        }
        String problem = Accounts.passwordProblem(password, call.param("new_password2"));
        if (problem != null) {
            return Reply.error(problem);
        }
        user.put("password", password);
        return Reply.json(ok());
    }

    /** The customer's settings; a section never saved is off. */
    private static Reply customerSettings(Call call) throws Exception {
        JSONObject settings = call.customer().optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        for (String section : new String[] {"poi", "grouping"}) {
            if (!settings.has(section)) {
                settings.put(section, new JSONObject().put("enabled", false));
            }
        }
        return Reply.json(ok().put("data", settings));
    }

    private static Reply saveCustomerSettings(Call call) throws Exception {
        JSONObject settings;
        try {
            settings = new JSONObject(call.param("settings"));
        } catch (Exception e) {
            return Reply.error("Invalid settings.");
        }
        call.customer().put("settings", settings);
        return Reply.json(ok());
    }
}

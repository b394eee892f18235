package server;

import static server.StubServer.ok;
import static server.StubServer.page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's endpoints for users and roles. Users are those of the signed-in user's
 * customer; roles are the shared ones (no "customer") and the customer's own. Lists come in pages
 * of "size" (default 5); a failed form answers "errors" keyed by the form's field names.
 */
final class Users {
    private static final int PAGE_SIZE = 5;

    private Users() {
    }

    static void register(StubServer server) {
        server.route("GET", "/json/users/", true, Users::listUsers);
        server.route("POST", "/json/users/add/", true, call -> saveUser(call, null));
        server.route("POST", "/json/users/(\\d+)/edit/", true, call -> saveUser(call, ownUser(call)));
        server.route("POST", "/json/users/(\\d+)/password/", true, Users::setPassword);
        server.route("POST", "/json/users/(\\d+)/role/", true, Users::setRole);
        server.route("GET", "/json/users/(\\d+)/assets/", true, Users::visibleAssets);
        server.route("POST", "/json/users/(\\d+)/assets/assign/", true, Users::assignAssets);
        server.route("POST", "/json/users/(\\d+)/delete/", true, Users::deleteUser);
        server.route("POST", "/json/users/(\\d+)/activate/", true, call -> setActive(call, true));
        server.route("POST", "/json/users/(\\d+)/deactivate/", true, call -> setActive(call, false));
        server.route("GET", "/json/roles/", true, Users::listRoles);
        server.route("GET", "/json/permissions/", true, call -> Reply.json(ok().put("data", call.server.list("permissions"))));
        server.route("GET", "/json/roles/(\\d+)/permissions/", true, Users::rolePermissions);
        server.route("POST", "/json/roles/add/", true, call -> saveRole(call, null));
        server.route("POST", "/json/roles/(\\d+)/edit/", true, call -> saveRole(call, ownRole(call)));
        server.route("POST", "/json/roles/(\\d+)/delete/", true, Users::deleteRole);
    }

    /** The user named by the path, when the signed-in user's customer owns it. */
    private static JSONObject ownUser(Call call) {
        return call.own("users", call.group(1));
    }

    private static boolean visibleRole(Call call, JSONObject role) {
        return role != null && (!role.has("customer") || role.opt("customer").equals(call.user().opt("customer")));
    }

    private static JSONObject ownRole(Call call) {
        JSONObject role = call.server.find("roles", "id", call.group(1));
        return visibleRole(call, role) ? role : null;
    }

    private static Reply listUsers(Call call) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject user : call.owned("users")) {
            // Seeded users have one "name"; the parts are taken from it.
            String[] name = user.optString("name").split(" ", 2);
            JSONObject role = call.server.find("roles", "id", user.opt("role"));
            items.add(new JSONObject().put("id", user.get("id")).put("username", user.get("username"))
                    .put("state", user.optBoolean("active", true) ? 1 : 3)
                    .put("first_name", user.optString("first_name", name[0]))
                    .put("last_name", user.optString("last_name", name.length > 1 ? name[1] : ""))
                    .put("email", user.optString("email", user.getString("username")))
                    .put("phone", user.optString("phone"))
                    .put("role", role == null ? JSONObject.NULL : new JSONObject().put("id", role.get("id")).put("name", role.get("name"))));
        }
        return page(call, items, Math.max(1, call.intParam("size", PAGE_SIZE)), "last_page", (c, item) -> item);
    }

    private static void checkPasswords(Call call, String first, String second, JSONObject errors) throws Exception {
        String password = call.param(first);
        if (password == null || password.length() < 6) {
            errors.put(first, "The password must have at least 6 characters.");
        } else if (!password.equals(call.param(second))) {
            errors.put(second, "The two password fields didn't match.");
        }
    }

    private static JSONObject checkRole(Call call, JSONObject errors) throws Exception {
        JSONObject role = call.server.find("roles", "id", call.param("groups"));
        if (!visibleRole(call, role)) {
            errors.put("groups", "Select a valid role.");
        }
        return role;
    }

    /** Creates a user (user null) or updates one's profile. */
    private static Reply saveUser(Call call, JSONObject user) throws Exception {
        if (user == null && call.path.contains("/edit/")) {
            return Reply.error("User not found.");
        }
        JSONObject errors = new JSONObject();
        for (String field : new String[] {"username", "first_name", "email", "phone"}) {
            if (call.param(field) == null || call.param(field).trim().isEmpty()) {
                errors.put(field, "This field is required.");
            }
        }
        JSONObject taken = call.server.find("users", "username", call.param("username"));
        if (taken != null && taken != user) {
            errors.put("username", "A user with that username already exists.");
        }
        JSONObject role = null;
        if (user == null) {
            checkPasswords(call, "password1", "password2", errors);
            role = checkRole(call, errors);
        }
        Reply failed = Reply.fieldErrors(errors);
        if (failed != null) {
            return failed;
        }
        if (user == null) {
            user = new JSONObject().put("id", call.server.newId()).put("customer", call.user().get("customer"))
                    .put("password", call.param("password1")).put("role", role.get("id")).put("max_devices", 3).put("active", true);
            call.server.list("users").put(user);
        }
        for (String field : new String[] {"username", "first_name", "last_name", "email", "phone"}) {
            user.put(field, call.param(field) == null ? "" : call.param(field));
        }
        user.put("name", (user.getString("first_name") + " " + user.getString("last_name")).trim());
        return Reply.json(ok());
    }

    private static Reply setPassword(Call call) throws Exception {
        JSONObject user = ownUser(call);
        if (user == null) {
            return Reply.error("User not found.");
        }
        JSONObject errors = new JSONObject();
        checkPasswords(call, "new_password1", "new_password2", errors);
        Reply failed = Reply.fieldErrors(errors);
        if (failed != null) {
            return failed;
        }
        user.put("password", call.param("new_password1"));
        return Reply.json(ok());
    }

    private static Reply setRole(Call call) throws Exception {
        JSONObject user = ownUser(call);
        if (user == null) {
            return Reply.error("User not found.");
        }
        JSONObject errors = new JSONObject();
        JSONObject role = checkRole(call, errors);
        Reply failed = Reply.fieldErrors(errors);
        if (failed != null) {
            return failed;
        }
        user.put("role", role.get("id"));
        return Reply.json(ok());
    }

    private static Reply visibleAssets(Call call) throws Exception {
        JSONObject user = ownUser(call);
        if (user == null) {
            return Reply.error("User not found.");
        }
        return Reply.json(ok().put("data", user.optJSONArray("assets") == null ? new JSONArray() : user.getJSONArray("assets")));
    }

    private static Reply assignAssets(Call call) throws Exception {
        JSONObject user = ownUser(call);
        if (user == null) {
            return Reply.error("User not found.");
        }
        JSONArray assets = new JSONArray();
        for (String id : call.params("assets")) {
            try {
                assets.put(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                return Reply.fieldErrors(new JSONObject().put("assets", "\"" + id + "\" is not a valid asset."));
            }
        }
        user.put("assets", assets);
        return Reply.json(ok());
    }

    private static Reply deleteUser(Call call) throws Exception {
        JSONObject user = ownUser(call);
        if (user == null) {
            return Reply.error("User not found.");
        }
        call.server.remove("users", "id", user.get("id"));
        return Reply.json(ok());
    }

    private static Reply setActive(Call call, boolean active) throws Exception {
        JSONObject user = ownUser(call);
        if (user == null) {
            return Reply.error("User not found.");
        }
        user.put("active", active);
        return Reply.json(ok());
    }

    private static Reply listRoles(Call call) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        JSONArray roles = call.server.list("roles");
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            if (visibleRole(call, role)) {
                items.add(new JSONObject().put("id", role.get("id")).put("name", role.get("name")));
            }
        }
        return page(call, items, Math.max(1, call.intParam("size", PAGE_SIZE)), "last_page", (c, item) -> item);
    }

    private static Reply rolePermissions(Call call) throws Exception {
        JSONObject role = ownRole(call);
        if (role == null) {
            return Reply.error("Role not found.");
        }
        JSONArray data = new JSONArray();
        JSONArray perms = role.optJSONArray("perms");
        for (int i = 0; perms != null && i < perms.length(); i++) {
            JSONObject perm = call.server.find("permissions", "id", perms.get(i));
            data.put(new JSONObject().put("id", perms.get(i)).put("name", perm == null ? "Permission " + perms.get(i) : perm.get("name")));
        }
        return Reply.json(ok().put("data", data));
    }

    /** Creates a role (role null) or renames one and sets its permissions. */
    private static Reply saveRole(Call call, JSONObject role) throws Exception {
        if (role == null && call.path.contains("/edit/")) {
            return Reply.error("Role not found.");
        }
        JSONObject errors = new JSONObject();
        String name = call.param("roleName") == null ? "" : call.param("roleName").trim();
        JSONArray roles = call.server.list("roles");
        for (int i = 0; i < roles.length(); i++) {
            JSONObject other = roles.getJSONObject(i);
            if (other != role && visibleRole(call, other) && other.getString("name").equalsIgnoreCase(name)) {
                errors.put("roleName", "A role with this name already exists.");
            }
        }
        if (name.isEmpty()) {
            errors.put("roleName", "This field is required.");
        }
        JSONArray perms = new JSONArray();
        for (String id : call.params("permissions")) {
            if (call.server.find("permissions", "id", id) == null) {
                errors.put("permissions", "Select a valid permission.");
            } else {
                perms.put(Integer.parseInt(id));
            }
        }
        Reply failed = Reply.fieldErrors(errors);
        if (failed != null) {
            return failed;
        }
        if (role == null) {
            role = new JSONObject().put("id", call.server.newId()).put("customer", call.user().get("customer"));
            roles.put(role);
        }
        // A new timestamp lets the next sync of the role's users bring the new permissions.
        role.put("name", name).put("perms", perms).put("perms_ts", System.currentTimeMillis() / 1000);
        return Reply.json(ok());
    }

    private static Reply deleteRole(Call call) throws Exception {
        JSONObject role = ownRole(call);
        if (role == null) {
            return Reply.error("Role not found.");
        }
        if (call.server.find("users", "role", role.get("id")) != null) {
            return Reply.error("This role is assigned to users and can't be deleted.");
        }
        call.server.remove("roles", "id", role.get("id"));
        return Reply.json(ok());
    }
}

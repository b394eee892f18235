package server;

import static server.StubServer.ok;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's endpoints for alerts: messages, reports, alert settings, geofences. Records
 * carry the "customer" they belong to; a customer's alert devices are its assets here.
 */
final class Alerts {
    private Alerts() {
    }

    static void register(StubServer server) {
        server.route("GET", "/json/messages/", true, Alerts::messages);
        server.route("POST", "/json/messages/read/", true, Alerts::markRead);
        server.route("GET", "/json/alerts/history/", true, Alerts::history);
        server.route("GET", "/json/alerts/settings/", true, Alerts::settings);
        server.route("POST", "/json/alerts/settings/", true, Alerts::saveSettings);
        server.route("GET", "/json/geofences/", true, Alerts::geofences);
        server.route("POST", "/json/geofences/add/", true, Alerts::addGeofence);
        server.route("POST", "/json/geofences/(\\d+)/edit/", true, Alerts::editGeofence);
        server.route("POST", "/json/geofences/(\\d+)/delete/", true, Alerts::deleteGeofence);
        server.route("GET", "/reports/android/", true, Alerts::reportPage);
    }

    private static Set<Long> assetIds(Call call) throws Exception {
        Set<Long> ids = new HashSet<>();
        for (JSONObject device : call.owned("alert_devices")) {
            ids.add(device.getLong("assetId"));
        }
        return ids;
    }

    private static Set<Long> longs(JSONArray array) {
        Set<Long> values = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optLong(i));
        }
        return values;
    }

    /**
     * The path report page the app shows in its WebView: the customer's assets, each with a link
     * that hands its report, a PDF, to the app's bridge (Android.saveFile).
     */
    private static Reply reportPage(Call call) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><h1>Path reports</h1><ul>");
        for (JSONObject device : call.owned("alert_devices")) {
            String pdf = java.util.Base64.getEncoder().encodeToString(("%PDF-1.4\n% Path report of " + device.getString("name") + "\n%%EOF\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            html.append("<li><a href=\"#\" onclick=\"Android.saveFile('report-").append(device.getInt("assetId"))
                    .append(".pdf', 'data:application/pdf;base64,").append(pdf).append("')\">").append(device.getString("name")).append("</a></li>");
        }
        return Reply.html(html.append("</ul></body></html>").toString());
    }

    private static Reply messages(Call call) throws Exception {
        List<JSONObject> messages = call.owned("messages");
        messages.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
        JSONArray data = new JSONArray();
        for (JSONObject message : messages) {
            data.put(new JSONObject().put("id", message.getInt("id")).put("title", message.getString("title"))
                    .put("content", message.getString("content")).put("timestamp", message.getLong("timestamp"))
                    .put("read", message.optBoolean("read")));
        }
        return Reply.json(ok().put("data", data));
    }

    /** Marks the customer's messages named in "ids" (a JSON array) read. */
    private static Reply markRead(Call call) throws Exception {
        Set<Long> ids = longs(new JSONArray(call.param("ids") == null ? "[]" : call.param("ids")));
        if (ids.isEmpty()) {
            return Reply.error("No messages given.");
        }
        for (JSONObject message : call.owned("messages")) {
            if (ids.contains(message.getLong("id"))) {
                message.put("read", true);
            }
        }
        return Reply.json(ok());
    }

    /**
     * The events of the asked assets of the customer from "from" to "to" (Unix seconds), whose
     * type shares a bit with "mask" (0 for all), newest first per asset. Seeded events say how
     * many seconds "ago" they happened.
     */
    private static Reply history(Call call) throws Exception {
        long from = Long.parseLong(call.param("from"));
        long to = Long.parseLong(call.param("to"));
        long mask = Long.parseLong(call.param("mask"));
        if (from > to) {
            return Reply.error("The range ends before it starts.");
        }
        Set<Long> owned = assetIds(call);
        long now = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject();
        for (long asset : longs(new JSONArray(call.param("assets")))) {
            if (!owned.contains(asset)) {
                continue;
            }
            List<JSONObject> events = new ArrayList<>();
            JSONArray all = call.server.list("alert_history");
            for (int i = 0; i < all.length(); i++) {
                JSONObject event = all.getJSONObject(i);
                long time = now - event.getLong("ago");
                if (event.getLong("asset") == asset && time >= from && time <= to
                        && (mask == 0 || (event.getLong("alert_type") & mask) != 0)) {
                    JSONObject out = new JSONObject(event.toString());
                    out.remove("ago");
                    out.remove("asset");
                    events.add(out.put("timestamp", time));
                }
            }
            events.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
            data.put(String.valueOf(asset), new JSONArray(events));
        }
        return Reply.json(ok().put("data", data));
    }

    /**
     * The alert settings screen's data: the assets, their devices' supported functions, the alert
     * types any of them supports (one bit each), the alerts, fence alerts and fences.
     */
    private static Reply settings(Call call) throws Exception {
        JSONArray assets = new JSONArray();
        JSONArray devices = new JSONArray();
        long supported = 0;
        for (JSONObject device : call.owned("alert_devices")) {
            assets.put(new JSONObject().put("id", device.getInt("assetId")).put("name", device.getString("name")));
            devices.put(new JSONObject().put("assetId", device.getInt("assetId")).put("supportedFunctions", device.getLong("supportedFunctions")));
            supported |= device.getLong("supportedFunctions");
        }
        JSONArray supportList = new JSONArray();
        for (int bit = 0; bit < 63; bit++) {
            if ((supported & (1L << bit)) != 0) {
                supportList.put(1L << bit);
            }
        }
        JSONArray fences = new JSONArray();
        for (JSONObject fence : call.owned("geofences")) {
            fences.put(new JSONObject().put("fenceId", fence.getInt("id")).put("fenceName", fence.getString("name")));
        }
        return Reply.json(ok().put("assets", assets).put("devices", devices).put("support_list", supportList)
                .put("alerts", new JSONArray(call.owned("alerts"))).put("fence_alerts", new JSONArray(call.owned("fence_alerts")))
                .put("geofences", fences));
    }

    /**
     * Applies the changes the app sends: first the removals (the type, asset and fence at each
     * index of the lists), then the additions and updates, each replacing the alert of its type,
     * asset and fence. A username and password, when sent, must be the signed-in user's.
     */
    private static Reply saveSettings(Call call) throws Exception {
        JSONObject user = call.user();
        if (call.param("username") != null && (!call.param("username").equals(user.getString("username"))
                || !user.getString("password").equals(call.param("password")))) {
            return Reply.error("Incorrect username or password.");
        }
        JSONObject packet = new JSONObject(call.param("alerts"));
        Set<Long> owned = assetIds(call);
        for (String kind : new String[] {"alerts", "fence_alerts"}) {
            JSONObject changes = packet.getJSONObject(kind);
            for (String list : new String[] {"add", "update"}) {
                JSONArray items = changes.getJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    if (!owned.contains(items.getJSONObject(i).getLong("asset"))) {
                        return Reply.error("Asset " + items.getJSONObject(i).getLong("asset") + " is not yours.");
                    }
                }
            }
        }
        int customer = call.customer().getInt("id");
        for (String kind : new String[] {"alerts", "fence_alerts"}) {
            JSONObject changes = packet.getJSONObject(kind);
            JSONObject del = changes.getJSONObject("del");
            JSONArray types = del.getJSONArray("alerts"), assets = del.getJSONArray("assets"), fences = del.optJSONArray("fences");
            for (int i = 0; i < types.length(); i++) {
                for (JSONObject alert : call.owned(kind)) {
                    if (alert.getLong("alertType") == types.getLong(i) && alert.getLong("asset") == assets.getLong(i)
                            && (!kind.equals("fence_alerts") || alert.getLong("fence") == fences.getLong(i))) {
                        removeRecord(call.server.list(kind), alert);
                    }
                }
            }
            for (String list : new String[] {"add", "update"}) {
                JSONArray items = changes.getJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    for (JSONObject alert : call.owned(kind)) {
                        if (alert.getLong("alertType") == item.getLong("alert") && alert.getLong("asset") == item.getLong("asset")
                                && alert.optLong("fence") == item.optLong("fence")) {
                            removeRecord(call.server.list(kind), alert);
                        }
                    }
                    JSONObject alert = new JSONObject().put("customer", customer).put("alertType", item.getLong("alert"))
                            .put("asset", item.getLong("asset")).put("deliveryMethod", item.getInt("mode"))
                            .put("mobile", item.has("mobile") ? String.valueOf(item.get("mobile")) : JSONObject.NULL)
                            .put("email", item.optString("email")).put("data", item.getJSONObject("data"));
                    if (kind.equals("fence_alerts")) {
                        alert.put("fence", item.getLong("fence"));
                    }
                    call.server.list(kind).put(alert);
                }
            }
        }
        return Reply.json(ok());
    }

    private static void removeRecord(JSONArray array, JSONObject record) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.opt(i) == record) {
                array.remove(i);
            }
        }
    }

    /** The customer's fences; a polygon's centre is the mean of its points. */
    private static Reply geofences(Call call) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject fence : call.owned("geofences")) {
            JSONObject out = new JSONObject(fence.toString());
            out.remove("customer");
            if (fence.getInt("type") == 2) {
                JSONArray lats = fence.getJSONArray("poly_lats");
                JSONArray lngs = fence.getJSONArray("poly_lngs");
                double lat = 0, lng = 0;
                for (int i = 0; i < lats.length(); i++) {
                    lat += lats.getDouble(i) / lats.length();
                    lng += lngs.getDouble(i) / lats.length();
                }
                out.put("center", new JSONObject().put("lat", lat).put("lng", lng));
            }
            data.put(out);
        }
        return Reply.json(ok().put("data", data));
    }

    /** Reads name, centre and radius into the fence; an empty name or a radius not above 0 is refused. */
    private static String readCircle(Call call, JSONObject fence) throws Exception {
        String name = call.param("name");
        double radius = Double.parseDouble(call.param("radius"));
        if (name == null || name.trim().isEmpty()) {
            return "The fence needs a name.";
        }
        if (!(radius > 0)) {
            return "The radius must be above 0.";
        }
        fence.put("name", name).put("center", new JSONObject().put("lat", Double.parseDouble(call.param("lat")))
                .put("lng", Double.parseDouble(call.param("lng")))).put("radius", radius);
        return null;
    }

    private static Reply addGeofence(Call call) throws Exception {
        JSONObject fence = new JSONObject().put("customer", call.customer().getInt("id")).put("id", call.server.newId()).put("type", 1);
        String problem = readCircle(call, fence);
        if (problem != null) {
            return Reply.error(problem);
        }
        call.server.list("geofences").put(fence);
        return Reply.json(ok().put("id", fence.getInt("id")));
    }

    /** A circle takes a new centre and radius, a polygon new points; both may be renamed. */
    private static Reply editGeofence(Call call) throws Exception {
        JSONObject fence = call.own("geofences", call.group(1));
        if (fence == null) {
            return Reply.error("No such geofence.");
        }
        if (fence.getInt("type") == 1) {
            String problem = readCircle(call, fence);
            if (problem != null) {
                return Reply.error(problem);
            }
        } else {
            JSONArray lats = new JSONArray(call.param("poly_lats"));
            JSONArray lngs = new JSONArray(call.param("poly_lngs"));
            if (call.param("name") == null || call.param("name").trim().isEmpty() || lats.length() < 3 || lats.length() != lngs.length()) {
                return Reply.error("The fence needs a name and at least three points.");
            }
            fence.put("name", call.param("name")).put("poly_lats", lats).put("poly_lngs", lngs)
                    .put("poly_bounds", new JSONArray(call.param("poly_bounds")));
        }
        return Reply.json(ok());
    }

    /** Deletes the fence and the alerts set on it. */
    private static Reply deleteGeofence(Call call) throws Exception {
        JSONObject fence = call.own("geofences", call.group(1));
        if (fence == null) {
            return Reply.error("No such geofence.");
        }
        removeRecord(call.server.list("geofences"), fence);
        for (JSONObject alert : call.owned("fence_alerts")) {
            if (alert.getLong("fence") == fence.getLong("id")) {
                removeRecord(call.server.list("fence_alerts"), alert);
            }
        }
        return Reply.json(ok());
    }
}

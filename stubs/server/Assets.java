package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's endpoints for assets: customer info, reports, location history, asset sync.
 * The "assets" records give times as ages in seconds before now ("age", "since_age", the
 * history's offsets), so the data is always recent; a history point is [offset, lat, lng, status,
 * speed, course]. Counters, distances and reports are worked out from those points, alert counts
 * from the "alert_history" records. An asset with a device has a subscription: its
 * "plan" and its expiry, which billing fixes ("expiry") at first use and extends on a recharge.
 */
final class Assets {
    /** The server's days start at midnight in India. */
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+5:30");

    private Assets() {
    }

    static void register(StubServer server) {
        server.route("GET", "/json/customer/assets/", true, Assets::customerAssets);
        server.route("GET", "/json/asset/(\\d+)/live/", true, call -> assetReply(call, false));
        server.route("GET", "/json/asset/(\\d+)/", true, call -> assetReply(call, "1".equals(call.param("speed_stats"))));
        server.route("GET", "/json/asset/(\\d+)/history/", true, Assets::history);
        server.route("GET", "/json/report/(\\w+)/", true, Assets::report);
        server.route("GET", "/json/alerts/count/", true, Assets::alertCount);
    }

    private static Reply customerAssets(Call call) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray assets = new JSONArray();
        Set<String> labels = new LinkedHashSet<>();
        for (JSONObject asset : call.owned("assets")) {
            assets.put(assetJson(call.server, asset, now));
            JSONArray tags = asset.optJSONArray("tags");
            for (int j = 0; tags != null && j < tags.length(); j++) {
                labels.add(tags.getString(j));
            }
        }
        return Reply.json(new JSONObject().put("error", false).put("assets", assets).put("labels", new JSONArray(labels)));
    }

    /** The asset as the app reads it, with its ages turned into times and its device's plan. */
    private static JSONObject assetJson(StubServer server, JSONObject asset, long now) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[] {"id", "name", "cat", "type", "status", "lat", "lng", "speed", "course", "power",
                "address", "io", "tags", "features"}) {
            if (asset.has(key)) {
                json.put(key, asset.get(key));
            }
        }
        boolean device = asset.optInt("dev", -1) >= 0;
        json.put("dev", asset.optInt("dev", -1));
        json.put("installed", device ? now - asset.optLong("installed_days") * 86400000L : -1);
        if (device) {
            long expiry = expiry(asset, now);
            json.put("expiry", expiry);
            json.put("expired", expiry < now);
            json.put("plan", server.find("plans", "id", asset.opt("plan")));
        }
        json.put("ts", now - asset.optLong("age") * 1000);
        json.put("since", now - asset.optLong("since_age") * 1000);
        JSONObject tower = asset.optJSONObject("tower");
        if (tower != null) {
            json.put("tower", new JSONObject(tower.toString()).put("ts", now - tower.optLong("age") * 1000));
        }
        return json;
    }

    /** The subscription's expiry in ms; a seeded one runs "expires_in_days" from its first use, billing extends it. */
    static long expiry(JSONObject asset, long now) throws Exception {
        if (!asset.has("expiry")) {
            asset.put("expiry", now + asset.optLong("expires_in_days", 365) * 86400000L);
        }
        return asset.getLong("expiry");
    }

    private static Reply assetReply(Call call, boolean speedStats) throws Exception {
        JSONObject asset = call.own("assets", call.group(1));
        if (asset == null) {
            return Reply.error("Asset not found");
        }
        long now = System.currentTimeMillis();
        JSONObject reply = new JSONObject().put("error", false).put("data", assetJson(call.server, asset, now));
        if (speedStats) {
            double max = 0;
            for (JSONObject point : points(asset, startOfDay(now) / 1000, now / 1000, now)) {
                max = Math.max(max, point.getDouble("speed"));
            }
            reply.put("max_speed", max);
        }
        return Reply.json(reply);
    }

    /**
     * The asset's history points between from and to (epoch seconds), oldest first, each with its
     * counters since the first recorded point: "dis" in metres, and "stop", "idle" and "move" in
     * ms spent in status 1, 2-3 and 4.
     */
    private static List<JSONObject> points(JSONObject asset, long from, long to, long now) throws Exception {
        List<JSONObject> points = new ArrayList<>();
        JSONArray history = asset.optJSONArray("history");
        double dis = 0;
        long stop = 0, idle = 0, move = 0;
        JSONArray previous = null;
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONArray p = history.getJSONArray(i);
            long time = now / 1000 + p.getLong(0);
            if (previous != null) {
                long spent = (p.getLong(0) - previous.getLong(0)) * 1000;
                int status = previous.getInt(3);
                if (status == 1) {
                    stop += spent;
                } else if (status == 2 || status == 3) {
                    idle += spent;
                } else if (status == 4) {
                    move += spent;
                }
                dis += meters(previous.getDouble(1), previous.getDouble(2), p.getDouble(1), p.getDouble(2));
            }
            previous = p;
            if (time < from || time > to) {
                continue;
            }
            points.add(new JSONObject().put("latlng", new JSONObject().put("lat", p.getDouble(1)).put("lng", p.getDouble(2)))
                    .put("timestamp", time).put("status", p.getInt(3)).put("speed", p.getDouble(4)).put("course", p.getDouble(5))
                    .put("power", asset.optBoolean("power", true)).put("dis", Math.round(dis)).put("stop", stop)
                    .put("idle", idle).put("move", move).put("address", asset.optString("address")));
        }
        return points;
    }

    private static Reply history(Call call) throws Exception {
        JSONObject asset = call.own("assets", call.group(1));
        if (asset == null) {
            return Reply.error("Asset not found");
        }
        long now = System.currentTimeMillis();
        List<JSONObject> points = points(asset, Long.parseLong(call.param("from")), Long.parseLong(call.param("to")), now);
        return Reply.json(new JSONObject().put("error", false).put("data", new JSONArray(points)));
    }

    private static long startOfDay(long millis) {
        Calendar day = Calendar.getInstance(ZONE);
        day.setTimeInMillis(millis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * The distance (metres, "dis") or working time (ms, "duration") of each asset on each day of
     * [from, to], one row per day from the first. Working is status 4 for source 3 (moving), else
     * status 2 to 4 (ignition on).
     */
    private static Reply report(Call call) throws Exception {
        String name = call.group(1);
        if (!name.equals("distance") && !name.equals("working")) {
            return Reply.error("Unknown report: " + name);
        }
        long from = Long.parseLong(call.param("from"));
        long to = Long.parseLong(call.param("to"));
        int source = call.intParam("source", 1);
        int days = (int) ((to - from) / 86400 + 1);
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        for (String id : call.params("assets")) {
            JSONObject asset = call.own("assets", id);
            if (asset == null) {
                return Reply.error("Asset not found");
            }
            List<JSONObject> points = points(asset, from, to, now);
            JSONArray rows = new JSONArray();
            for (int day = 0; day < days; day++) {
                long dayStart = from + day * 86400L;
                double dis = 0;
                long duration = 0;
                for (int i = 1; i < points.size(); i++) {
                    JSONObject a = points.get(i - 1), b = points.get(i);
                    if (a.getLong("timestamp") < dayStart || b.getLong("timestamp") >= dayStart + 86400) {
                        continue;
                    }
                    dis += b.getDouble("dis") - a.getDouble("dis");
                    int status = a.getInt("status");
                    if (source == 3 ? status == 4 : status >= 2 && status <= 4) {
                        duration += (b.getLong("timestamp") - a.getLong("timestamp")) * 1000;
                    }
                }
                rows.put(name.equals("distance") ? new JSONObject().put("dis", dis) : new JSONObject().put("duration", duration));
            }
            data.put(id, rows);
        }
        return Reply.json(new JSONObject().put("error", false).put("data", data));
    }

    /** How many alerts of each type each asset raised in [from, to] (epoch seconds), from "alert_history". */
    private static Reply alertCount(Call call) throws Exception {
        long from = Long.parseLong(call.param("from"));
        long to = Long.parseLong(call.param("to"));
        long now = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject();
        for (String id : call.params("assets")) {
            JSONObject asset = call.own("assets", id);
            if (asset == null) {
                return Reply.error("Asset not found");
            }
            JSONObject counts = new JSONObject();
            JSONArray alerts = call.server.list("alert_history");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                long time = now - alert.getLong("ago");
                if (alert.getLong("asset") == asset.getLong("id") && time >= from && time <= to) {
                    String type = String.valueOf(alert.getLong("alert_type"));
                    counts.put(type, counts.optInt(type) + 1);
                }
            }
            JSONArray rows = new JSONArray();
            for (String type : counts.keySet()) {
                rows.put(new JSONObject().put("type", Long.parseLong(type)).put("count", counts.getInt(type)));
            }
            data.put(id, rows);
        }
        return Reply.json(new JSONObject().put("error", false).put("data", data));
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

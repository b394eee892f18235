/*
 * Serves canned replies for the asset tabs by binding each method and path pattern to a handler in
 * register. Each handler looks up the caller's records through call.own or call.owned and checks
 * the request parameters. It then edits the JSON records held in call.server's lists in place, and
 * answers ok(), an error or a map of field errors. New records get an id from call.server.newId()
 * and are added to their list only after every check passes, so a rejected request leaves the data
 * unchanged. List endpoints go through page with a fixed page size. Distances, durations and the
 * route geometry are computed from the given coordinates, not looked up.
 */
package server;

import static server.StubServer.ok;
import static server.StubServer.page;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's endpoints for the asset tabs: asset info, POIs, shared locations, directions, groups, drivers, maintenance.
 * Records belong to the signed-in user's customer ("customer" field); distances are great-circle
 * ones and a route is the straight line between its ends.
 */
final class AssetTabs {
    private static final int SHARES_PAGE = 2;
    private static final int PAGE = 10;

    private AssetTabs() {
    }

    static void register(StubServer server) {
        server.route("GET", "/json/asset/(\\d+)/info/", true, AssetTabs::assetInfo);
        server.route("POST", "/json/asset/(\\d+)/info/edit/", true, AssetTabs::saveAssetInfo);
        server.route("GET", "/json/pois/", true, AssetTabs::pois);
        server.route("POST", "/json/poi/add/", true, call -> savePoi(call, null));
        server.route("POST", "/json/poi/(\\d+)/edit/", true, call -> savePoi(call, call.group(1)));
        server.route("POST", "/json/poi/(\\d+)/delete/", true, call -> delete(call, "pois", call.group(1)));
        server.route("GET", "/json/shared-locations/([12])/", true, AssetTabs::shares);
        server.route("POST", "/json/shared-location/add/", true, AssetTabs::addShare);
        server.route("POST", "/json/shared-location/([^/]+)/delete/", true, call -> delete(call, "shared_locations", call.group(1)));
        server.route("GET", "/json/distance-matrix/", true, AssetTabs::distanceMatrix);
        server.route("GET", "/json/directions/", true, AssetTabs::directions);
        server.route("GET", "/json/asset-groups/", true, call -> page(call, call.owned("asset_groups"), PAGE, "last_page", AssetTabs::groupJson));
        server.route("GET", "/json/asset-group/(\\d+)/assets/", true, AssetTabs::groupAssets);
        server.route("POST", "/json/asset-group/add/", true, call -> saveGroup(call, null));
        server.route("POST", "/json/asset-group/(\\d+)/edit/", true, call -> saveGroup(call, call.group(1)));
        server.route("POST", "/json/asset-group/(\\d+)/assets/assign/", true, AssetTabs::assignGroup);
        server.route("POST", "/json/asset-group/(\\d+)/delete/", true, call -> delete(call, "asset_groups", call.group(1)));
        server.route("GET", "/json/drivers/", true, call -> page(call, call.owned("drivers"), PAGE, "last_page", AssetTabs::driverJson));
        server.route("POST", "/json/driver/add/", true, call -> saveDriver(call, null));
        server.route("POST", "/json/driver/(\\d+)/edit/", true, call -> saveDriver(call, call.group(1)));
        server.route("POST", "/json/driver/(\\d+)/assign-to-vehicles/", true, AssetTabs::assignDriver);
        server.route("POST", "/json/driver/(\\d+)/(relieve|rejoin)/", true, AssetTabs::relieveDriver);
        server.route("POST", "/json/driver/(\\d+)/delete/", true, call -> delete(call, "drivers", call.group(1)));
        server.route("GET", "/json/mt-tasks/", true, call -> Reply.json(new JSONObject().put("data", call.server.list("mt_tasks"))));
        server.route("GET", "/json/asset-mts/", true, call -> page(call, call.owned("asset_mts"), PAGE, "last_page", AssetTabs::scheduleJson));
        server.route("POST", "/json/asset-mt/add/", true, call -> saveSchedule(call, null));
        server.route("POST", "/json/asset-mt/(\\d+)/edit/", true, call -> saveSchedule(call, call.group(1)));
        server.route("POST", "/json/asset-mts/bulk-delete/", true, AssetTabs::deleteSchedules);
    }

    private static int customerId(Call call) {
        return call.customer().optInt("id");
    }

    private static Reply delete(Call call, String kind, String id) throws Exception {
        JSONObject record = call.own(kind, id);
        if (record == null) {
            return Reply.error("No such record.");
        }
        call.server.remove(kind, "id", record.opt("id"));
        return Reply.json(ok());
    }

    /** The customer's asset ids among the values, or null if any isn't one. */
    private static JSONArray assetIds(Call call, java.util.List<String> values) {
        JSONArray ids = new JSONArray();
        for (String value : values) {
            if (call.own("assets", value) == null) {
                return null;
            }
            ids.put(Integer.parseInt(value));
        }
        return ids;
    }

    // ---- Asset info ----

    private static Reply assetInfo(Call call) throws Exception {
        JSONObject asset = call.own("assets", call.group(1));
        if (asset == null) {
            return Reply.error("No such asset.");
        }
        JSONObject info = new JSONObject().put("odometer", asset.optLong("odometer")).put("vehicle", asset.getJSONObject("vehicle"));
        return Reply.json(new JSONObject().put("asset_info", info));
    }

    private static Reply saveAssetInfo(Call call) throws Exception {
        JSONObject asset = call.own("assets", call.group(1));
        if (asset == null) {
            return Reply.error("No such asset.");
        }
        double odometer;
        try {
            odometer = Double.parseDouble(call.param("odometer"));
        } catch (RuntimeException e) {
            odometer = -1;
        }
        if (odometer < 0) {
            return Reply.error("The odometer must be a reading of 0 or more.");
        }
        if (parseDate("dd/MM/yyyy", call.param("regDate")) == null) {
            return Reply.error("The registration date must be a day as dd/mm/yyyy.");
        }
        String year = call.param("mfgYear");
        if (year != null && !year.isEmpty() && !year.matches("(19|20)\\d\\d")) {
            return Reply.error("The manufacturing year must be a year such as 2020.");
        }
        JSONObject vehicle = asset.getJSONObject("vehicle");
        String[][] fields = {{"brand", "brand"}, {"model", "model"}, {"regDate", "reg_date"}, {"rcNumber", "rc_number"},
                {"chassisNumber", "chassis_number"}, {"engineNumber", "engine_number"}};
        for (String[] field : fields) {
            vehicle.put(field[1], call.param(field[0]) == null ? "" : call.param(field[0]));
        }
        vehicle.put("mfg_year", year == null || year.isEmpty() ? JSONObject.NULL : Integer.parseInt(year));
        asset.put("odometer", Math.round(odometer));
        return Reply.json(ok());
    }

    // ---- Points of interest ----

    /** True when the point lies inside the ring of [lng, lat] pairs (even-odd rule). */
    private static boolean inside(JSONArray ring, double lat, double lng) throws Exception {
        boolean in = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private static Reply pois(Call call) throws Exception {
        JSONArray ring;
        try {
            ring = new JSONArray(call.param("polygon"));
        } catch (RuntimeException e) {
            return Reply.error("The polygon must be a JSON ring of [lng, lat] pairs.");
        }
        JSONArray data = new JSONArray();
        for (JSONObject poi : call.owned("pois")) {
            if (inside(ring, poi.getDouble("lat"), poi.getDouble("lng"))) {
                data.put(new JSONObject().put("id", poi.get("id")).put("label", poi.getString("label"))
                        .put("location", new JSONObject().put("lat", poi.get("lat")).put("lng", poi.get("lng"))));
            }
        }
        return Reply.json(new JSONObject().put("data", data));
    }

    private static Reply savePoi(Call call, String id) throws Exception {
        JSONObject poi = id == null ? new JSONObject().put("id", call.server.newId()).put("customer", customerId(call)) : call.own("pois", id);
        if (poi == null) {
            return Reply.error("No such POI.");
        }
        String label = call.param("label");
        if (label == null || label.trim().isEmpty()) {
            return Reply.error("The POI needs a name.");
        }
        double lat, lng;
        try {
            lat = Double.parseDouble(call.param("lat"));
            lng = Double.parseDouble(call.param("lng"));
        } catch (RuntimeException e) {
            return Reply.error("The POI needs a latitude and a longitude.");
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return Reply.error("The POI's position is off the map.");
        }
        poi.put("label", label.trim()).put("lat", lat).put("lng", lng);
        if (id == null) {
            call.server.list("pois").put(poi);
        }
        return Reply.json(ok());
    }

    // ---- Shared locations ----

    private static Reply shares(Call call) throws Exception {
        int type = Integer.parseInt(call.group(1));
        List<JSONObject> mine = call.owned("shared_locations");
        List<JSONObject> ofType = new ArrayList<>();
        for (int i = mine.size() - 1; i >= 0; i--) {
            if (mine.get(i).optInt("type") == type) {
                ofType.add(mine.get(i));
            }
        }
        return page(call, ofType, SHARES_PAGE, "final_page", (c, share) -> {
            JSONObject asset = call.server.find("assets", "id", share.opt("asset"));
            JSONObject json = new JSONObject().put("id", share.get("id")).put("asset", asset == null ? "" : asset.optString("name"))
                    .put("shared_on", share.getLong("shared_on")).put("recipient", share.getJSONObject("recipient"));
            if (type == 2) {
                json.put("start", share.getLong("start")).put("validity", share.getLong("validity"));
            }
            return json;
        });
    }

    private static Reply addShare(Call call) throws Exception {
        JSONObject asset = call.own("assets", call.param("asset"));
        int type = call.intParam("type", 0);
        if (asset == null || (type != 1 && type != 2)) {
            return Reply.error("Choose one of your assets to share.");
        }
        String email = call.param("email"), mobile = call.param("mobile");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+")) {
            return Reply.error("The email address is not valid.");
        }
        if (mobile != null && !mobile.matches("\\d{10}")) {
            return Reply.error("The mobile number must have 10 digits.");
        }
        long now = System.currentTimeMillis();
        JSONObject recipient = new JSONObject().put("name", value(call.param("name"))).put("email", value(email)).put("mobile", value(mobile));
        JSONObject share = new JSONObject().put("customer", customerId(call)).put("type", type).put("asset", asset.get("id"))
                .put("shared_on", now).put("recipient", recipient);
        boolean unsent = email == null && mobile == null;
        JSONObject reply = ok();
        if (type == 1) {
            if (unsent) {
                return Reply.error("Give an email or mobile to send the location to.");
            }
            share.put("id", call.server.newId());
        } else {
            long validity = parseLong(call.param("validity"));
            long start = call.param("start") == null ? now : parseLong(call.param("start"));
            if (validity <= now || validity <= start) {
                return Reply.error("The link must stay valid till a later time than its start and now.");
            }
            String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            share.put("id", token).put("start", start).put("validity", validity);
            reply.put("token", token).put("send_err", unsent);
        }
        call.server.list("shared_locations").put(share);
        return Reply.json(reply);
    }

    private static Object value(String text) {
        return text == null || text.isEmpty() ? JSONObject.NULL : text;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- Distances and directions ----

    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Seconds to cover the distance at 40 km/h. */
    private static long seconds(double km) {
        return Math.round(km / 40d * 3600d);
    }

    private static Reply distanceMatrix(Call call) throws Exception {
        java.util.List<String> points = call.params("points");
        double[] source = points.isEmpty() ? null : point(points.get(0));
        if (source == null) {
            return Reply.error("The first point must be the source as lat,lng.");
        }
        JSONArray distances = new JSONArray(), durations = new JSONArray();
        for (String text : points) {
            double[] to = point(text);
            double km = to == null ? 0 : Math.round(Assets.meters(source[0], source[1], to[0], to[1]) / 1000 * 100d) / 100d;
            distances.put(to == null ? JSONObject.NULL : km);
            durations.put(to == null ? JSONObject.NULL : seconds(km));
        }
        return Reply.json(new JSONObject().put("distances", new JSONArray().put(distances)).put("durations", new JSONArray().put(durations)));
    }

    private static Reply directions(Call call) throws Exception {
        double[] from = point(call.param("from_lat") + "," + call.param("from_lng"));
        double[] to = point(call.param("to_lat") + "," + call.param("to_lng"));
        if (from == null || to == null) {
            return Reply.error("Give both ends of the route.");
        }
        StringBuilder geometry = new StringBuilder();
        long[] last = {0, 0};
        for (double[] p : new double[][] {from, to}) {
            for (int axis = 0; axis < 2; axis++) {
                long value = Math.round(p[axis] * 1e5);
                long delta = value - last[axis];
                last[axis] = value;
                long bits = delta < 0 ? ~(delta << 1) : delta << 1;
                while (bits >= 0x20) {
                    geometry.append((char) ((0x20 | (bits & 0x1f)) + 63));
                    bits >>= 5;
                }
                geometry.append((char) (bits + 63));
            }
        }
        double km = Assets.meters(from[0], from[1], to[0], to[1]) / 1000;
        JSONObject route = new JSONObject().put("geometry", geometry.toString()).put("distance", Math.round(km * 1000)).put("duration", seconds(km));
        return Reply.json(new JSONObject().put("routes", new JSONArray().put(route)));
    }

    // ---- Asset groups ----

    private static JSONObject groupJson(Call call, JSONObject group) throws Exception {
        return new JSONObject().put("id", group.get("id")).put("name", group.getString("name")).put("desc", group.optString("desc"));
    }

    private static Reply groupAssets(Call call) throws Exception {
        JSONObject group = call.own("asset_groups", call.group(1));
        if (group == null) {
            return Reply.error("No such group.");
        }
        JSONArray data = new JSONArray();
        JSONArray ids = group.getJSONArray("assets");
        for (int i = 0; i < ids.length(); i++) {
            data.put(new JSONObject().put("id", ids.getInt(i)));
        }
        return Reply.json(new JSONObject().put("data", data));
    }

    private static Reply saveGroup(Call call, String id) throws Exception {
        JSONObject group = id == null ? new JSONObject().put("id", call.server.newId()).put("customer", customerId(call)).put("assets", new JSONArray())
                : call.own("asset_groups", id);
        if (group == null) {
            return Reply.error("No such group.");
        }
        String name = call.param("name") == null ? "" : call.param("name").trim();
        JSONObject errors = new JSONObject();
        if (name.isEmpty()) {
            errors.put("name", "This field is required");
        }
        for (JSONObject other : call.owned("asset_groups")) {
            if (other != group && other.getString("name").equalsIgnoreCase(name)) {
                errors.put("name", "A group with this name exists");
            }
        }
        if (errors.length() > 0) {
            return Reply.fieldErrors(errors);
        }
        group.put("name", name).put("desc", call.param("description") == null ? "" : call.param("description"));
        if (id == null) {
            call.server.list("asset_groups").put(group);
        }
        return Reply.json(ok());
    }

    private static Reply assignGroup(Call call) throws Exception {
        JSONObject group = call.own("asset_groups", call.group(1));
        JSONArray ids = assetIds(call, call.params("assets"));
        if (group == null || ids == null) {
            return Reply.error(group == null ? "No such group." : "Only your own assets can join a group.");
        }
        group.put("assets", ids);
        return Reply.json(ok());
    }

    // ---- Drivers ----

    private static String date(String text, String from, String to) {
        Calendar day = parseDate(from, text);
        return day == null ? null : new SimpleDateFormat(to, Locale.ENGLISH).format(day.getTime());
    }

    private static Calendar parseDate(String format, String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
        parser.setLenient(false);
        try {
            Calendar day = Calendar.getInstance();
            day.setTime(parser.parse(text));
            return day;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Dates are kept as yyyy-MM-dd and shown to the app as dd/MM/yyyy. */
    private static JSONObject driverJson(Call call, JSONObject driver) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[] {"id", "fid", "name", "mobile", "email", "vehicles"}) {
            json.put(key, driver.get(key));
        }
        json.put("doj", date(driver.getString("doj"), "yyyy-MM-dd", "dd/MM/yyyy"));
        json.put("dol", driver.isNull("dol") ? JSONObject.NULL : date(driver.getString("dol"), "yyyy-MM-dd", "dd/MM/yyyy"));
        json.put("photo", JSONObject.NULL);
        for (String key : new String[] {"dl", "uid", "pan"}) {
            json.put(key, new JSONObject().put("num", value(driver.optString(key))).put("doc", JSONObject.NULL));
        }
        return json;
    }

    private static Reply saveDriver(Call call, String id) throws Exception {
        JSONObject driver = id == null ? new JSONObject().put("customer", customerId(call)).put("dol", JSONObject.NULL).put("vehicles", new JSONArray())
                : call.own("drivers", id);
        if (driver == null) {
            return Reply.error("No such driver.");
        }
        JSONObject errors = new JSONObject();
        String name = call.param("name") == null ? "" : call.param("name").trim();
        if (name.isEmpty()) {
            errors.put("name", "This field is required");
        }
        if (call.param("mobile") == null || !call.param("mobile").matches("\\d{10}")) {
            errors.put("mobile", "Enter a 10 digit mobile number");
        }
        if (call.param("email") == null || !call.param("email").matches("[^@\\s]+@[^@\\s]+")) {
            errors.put("email", "Enter a valid email address");
        }
        if (parseDate("yyyy-MM-dd", call.param("doj")) == null) {
            errors.put("doj", "Enter the date of joining");
        }
        if (errors.length() > 0) {
            return Reply.fieldErrors(errors);
        }
        driver.put("name", name).put("mobile", call.param("mobile")).put("email", call.param("email")).put("doj", call.param("doj"))
                .put("dl", call.param("dlNumber")).put("uid", call.param("uidNumber")).put("pan", call.param("panNumber"));
        if (id == null) {
            int newId = call.server.newId();
            driver.put("id", newId).put("fid", "DRV-" + newId);
            call.server.list("drivers").put(driver);
        }
        return Reply.json(ok());
    }

    private static Reply assignDriver(Call call) throws Exception {
        JSONObject driver = call.own("drivers", call.group(1));
        JSONArray ids = assetIds(call, call.params("vehicles"));
        if (driver == null || ids == null) {
            return Reply.error(driver == null ? "No such driver." : "Only your own vehicles can be assigned.");
        }
        driver.put("vehicles", ids);
        return Reply.json(ok());
    }

    /** Relieving sets the leaving date; rejoining clears it and starts the driver again on the date. */
    private static Reply relieveDriver(Call call) throws Exception {
        JSONObject driver = call.own("drivers", call.group(1));
        if (driver == null) {
            return Reply.error("No such driver.");
        }
        boolean relieve = call.group(2).equals("relieve");
        String day = call.param("date");
        if (relieve != driver.isNull("dol") || parseDate("yyyy-MM-dd", day) == null) {
            return Reply.error(relieve != driver.isNull("dol") ? "The driver is already " + (relieve ? "relieved." : "working.") : "Choose a date.");
        }
        String since = relieve ? driver.getString("doj") : driver.getString("dol");
        if (day.compareTo(since) < 0) {
            return Reply.error("The date can't be before " + date(since, "yyyy-MM-dd", "dd/MM/yyyy") + ".");
        }
        if (relieve) {
            driver.put("dol", day);
        } else {
            driver.put("dol", JSONObject.NULL).put("doj", day);
        }
        return Reply.json(ok());
    }

    // ---- Maintenance ----

    /**
     * What the asset has done so far in the schedule's unit: odometer metres (1), the time now
     * (2) or working milliseconds (3). The schedule is due at last + interval: expired (3) from
     * then, pending (1) within the threshold before it, else completed (2).
     */
    private static JSONObject scheduleJson(Call call, JSONObject schedule) throws Exception {
        JSONObject asset = call.server.find("assets", "id", schedule.get("aid"));
        int unit = schedule.getInt("unit");
        long current = unit == 1 ? asset.optLong("odometer") : unit == 2 ? System.currentTimeMillis() : asset.optLong("work_ms");
        long due = schedule.getLong("last") + schedule.getLong("interval");
        int status = current >= due ? 3 : current >= due - schedule.getLong("threshold") ? 1 : 2;
        JSONObject task = call.server.find("mt_tasks", "id", schedule.get("task"));
        JSONObject json = new JSONObject().put("task", task).put("status", status).put("current", current).put("next_due", due);
        for (String key : new String[] {"id", "aid", "unit", "interval", "threshold", "last"}) {
            json.put(key, schedule.get(key));
        }
        return json;
    }

    private static Reply saveSchedule(Call call, String id) throws Exception {
        JSONObject schedule = id == null ? null : call.own("asset_mts", id);
        if (id != null && schedule == null) {
            return Reply.error("No such schedule.");
        }
        JSONObject errors = new JSONObject();
        JSONArray assets = id == null ? assetIds(call, call.params("assets")) : new JSONArray().put(schedule.get("aid"));
        if (assets == null || assets.length() == 0) {
            errors.put("assets", "Choose your assets");
        }
        if (call.server.find("mt_tasks", "id", call.param("task")) == null) {
            errors.put("task", "Choose a task");
        }
        int unit = call.intParam("unit", 0);
        if (unit < 1 || unit > 3) {
            errors.put("unit", "Choose what it is based on");
        }
        long interval = parseLong(call.param("interval")), threshold = parseLong(call.param("threshold")), last = parseLong(call.param("last"));
        if (interval <= 0) {
            errors.put("interval", "Must be more than 0");
        }
        if (threshold < 0 || threshold >= interval) {
            errors.put("threshold", "Must be less than the interval");
        }
        if (last < 0) {
            errors.put("last", "Must be 0 or more");
        }
        if (errors.length() > 0) {
            return Reply.fieldErrors(errors);
        }
        for (int i = 0; i < assets.length(); i++) {
            JSONObject record = schedule;
            if (record == null) {
                record = new JSONObject().put("id", call.server.newId()).put("customer", customerId(call)).put("aid", assets.getInt(i));
                call.server.list("asset_mts").put(record);
            }
            record.put("task", Integer.parseInt(call.param("task"))).put("unit", unit).put("interval", interval)
                    .put("threshold", threshold).put("last", last);
        }
        return Reply.json(ok());
    }

    private static Reply deleteSchedules(Call call) throws Exception {
        JSONArray ids;
        try {
            ids = new JSONArray(call.param("ids"));
        } catch (RuntimeException e) {
            return Reply.error("The ids must be a JSON array.");
        }
        for (int i = 0; i < ids.length(); i++) {
            if (call.own("asset_mts", ids.get(i)) == null) {
                return Reply.error("No such schedule.");
            }
        }
        for (int i = 0; i < ids.length(); i++) {
            call.server.remove("asset_mts", "id", ids.get(i));
        }
        return Reply.json(ok());
    }
}

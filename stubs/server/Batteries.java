package server;

import static server.StubServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Call;
import server.StubServer.Reply;

/**
 * The stub server's endpoints for the BMS, DBMS and DAuth modules: the customer's batteries with
 * their BMS readings and recent history (points kept as [seconds ago, mV, mA, SOC]), the on/off
 * command, and the modules' portal pages, and the help page, as plain HTML.
 */
final class Batteries {
    private Batteries() {
    }

    static void register(StubServer server) {
        server.route("GET", "/bms/json/batteries/", true, Batteries::batteries);
        server.route("GET", "/bms/json/battery/(\\d+)/", true, Batteries::battery);
        server.route("GET", "/bms/json/battery/(\\d+)/lh-stats/", true, Batteries::history);
        server.route("POST", "/json/asset/(\\d+)/command/", true, Batteries::command);
        String[][] pages = {{"/bms/reports/android/", "Battery Reports"}, {"/dbms/android/", "DBMS"},
                {"/dbms/settings/android/", "DBMS Settings"}, {"/dbms/reports/android/", "DBMS Reports"},
                {"/dbms/dc/settings/android/", "Discount Settings"}, {"/dauth/android/", "DAuth"},
                {"/dauth/settings/android/", "DAuth Settings"}, {"/dauth/mis/android/", "MIS"}, {"/help/android/", "Help"}};
        for (String[] page : pages) {
            server.route("GET", page[0], true, call -> page(call, page[1]));
        }
    }

    /** A battery as the app reads it: the stored fields, with "ts" the time of its last reading. */
    private static JSONObject batteryJson(JSONObject battery) throws Exception {
        JSONObject json = new JSONObject(battery.toString());
        for (String key : new String[] {"customer", "ago", "history", "output"}) {
            json.remove(key);
        }
        return json.put("ts", System.currentTimeMillis() - battery.optLong("ago") * 1000);
    }

    private static Reply batteries(Call call) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject battery : call.owned("batteries")) {
            data.put(batteryJson(battery));
        }
        return Reply.json(ok().put("data", data));
    }

    private static Reply battery(Call call) throws Exception {
        JSONObject battery = call.own("batteries", call.group(1));
        return battery == null ? Reply.error("Battery not found") : Reply.json(ok().put("data", batteryJson(battery)));
    }

    /** The recent history, oldest point first as it is kept. */
    private static Reply history(Call call) throws Exception {
        JSONObject battery = call.own("batteries", call.group(1));
        if (battery == null) {
            return Reply.error("Battery not found");
        }
        JSONArray points = battery.optJSONArray("history");
        JSONArray data = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONArray point = points.getJSONArray(i);
            data.put(new JSONObject().put("ts", now - point.getLong(0) * 1000).put("v", point.getDouble(1))
                    .put("c", point.getDouble(2)).put("soc", point.getInt(3)));
        }
        return Reply.json(ok().put("data", data));
    }

    /** Operation 24 turns the battery's output on and 25 off; an offline battery (status 5) can't be reached. */
    private static Reply command(Call call) throws Exception {
        JSONObject battery = call.own("batteries", call.group(1));
        int operation = call.intParam("operation", -1);
        if (battery == null) {
            return Reply.error("Asset not found");
        }
        if (operation != 24 && operation != 25) {
            return Reply.error("Unsupported command");
        }
        if (battery.optInt("status") == 5) {
            return Reply.error("Battery is offline, try again later");
        }
        battery.put("output", operation == 24);
        return Reply.json(ok().put("result", battery.optString("a_name") + " turned " + (operation == 24 ? "on" : "off")));
    }

    /** A portal page: its title and the customer it is for. */
    private static Reply page(Call call, String title) throws Exception {
        return Reply.html("<html><body><h3>" + title + "</h3><p>" + call.customer().optString("name") + "</p></body></html>");
    }
}

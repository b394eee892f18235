/*
 * Wraps calls to one fleet API host, each returning a JSONObject. The request methods share one
 * pattern. They build a fallback object with error set to true and a generic message, then send
 * the request through sendRequest from the AppUtils superclass. A status of 200 with a content
 * type mentioning json returns the parsed body; any other outcome returns the fallback with a more
 * specific message. The driver and asset-mt helpers only build a path, putting the id in place of
 * the __ph__ token, and delegate to postJson or postAssetJson.
 */
package app.data;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppUtils;

public abstract class GpsApi extends AppUtils {
    public static JSONObject postJson(Context c, String url, List params) {
        // The fallback is built first so that every failing path, including a JSONException, still
        // hands the caller an object with error set.
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The returned object is read for the response_code, content_type and response keys; a
        // missing key throws JSONException, which is caught below and leaves the message as
        // "Unknown Error".
        JSONObject response = sendRequest(c, "https://api.fleet.example", url, "POST", params);
        try {
            String errorMessage;
            // A non-200 status uses the raw response text as the message; a 200 status whose
            // content type is not JSON gets "Invalid response type".
            if (response.getInt("response_code") == 200) {
                if (response.getString("content_type").contains("json")) {
                    // The server's object is returned as is, so success carries only the keys the
                    // server sent. A body that fails to parse jumps to the catch before the
                    // message is set, leaving "Unknown Error".
                    return new JSONObject(response.getString("response"));
                }
                errorMessage = "Invalid response type";
            } else {
                errorMessage = response.getString("response");
            }
            json.put("error_msg", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject editDriver(Context c, int id, List params) {
        // For id 42 the path becomes "/json/driver/42/edit/".
        return postJson(c, "/json/driver/__ph__/edit/".replace("__ph__", String.valueOf(id)), params);
    }

    public static JSONObject editAssetMt(Context c, int id, List params) {
        return postAssetJson(c, "/json/asset-mt/__ph__/edit/".replace("__ph__", String.valueOf(id)), params);
    }

    public static JSONObject fetchDrivers(Context c, int page) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List params = new ArrayList();
        // The page number is the only parameter, sent with a GET request.
        params.add(new Pair("page", page));
        JSONObject response = sendRequest(c, "https://api.fleet.example", "/json/drivers/", "GET", params);
        try {
            String errorMessage;
            if (response.getInt("response_code") == 200) {
                if (response.getString("content_type").contains("json")) {
                    return new JSONObject(response.getString("response"));
                }
                errorMessage = "Invalid response type";
            } else {
                errorMessage = response.getString("response");
            }
            json.put("error_msg", errorMessage);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return json;
    }

    public static JSONObject fetchAssetMts(Context c, int page) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List params = new ArrayList();
        params.add(new Pair("page", page));
        JSONObject response = sendRequest(c, "https://api.fleet.example", "/json/asset-mts/", "GET", params);
        try {
            String errorMessage;
            if (response.getInt("response_code") == 200) {
                if (response.getString("content_type").contains("json")) {
                    return new JSONObject(response.getString("response"));
                }
                errorMessage = "Invalid response type";
            } else {
                errorMessage = response.getString("response");
            }
            json.put("error_msg", errorMessage);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return json;
    }

    public static JSONObject fetchMtTasks(Context c) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No parameters are passed, so the request carries only the path.
        JSONObject response = sendRequest(c, "https://api.fleet.example", "/json/mt-tasks/", "GET", null);
        try {
            String errorMessage;
            if (response.getInt("response_code") == 200) {
                if (response.getString("content_type").contains("json")) {
                    return new JSONObject(response.getString("response"));
                }
                errorMessage = "Invalid response type";
            } else {
                errorMessage = response.getString("response");
            }
            json.put("error_msg", errorMessage);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return json;
    }

    /**
     * Same request and fallback handling as postJson, reached through the asset-mt helpers.
     */
    public static JSONObject postAssetJson(Context c, String url, List params) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject response = sendRequest(c, "https://api.fleet.example", url, "POST", params);
        try {
            String errorMessage;
            if (response.getInt("response_code") == 200) {
                if (response.getString("content_type").contains("json")) {
                    return new JSONObject(response.getString("response"));
                }
                errorMessage = "Invalid response type";
            } else {
                errorMessage = response.getString("response");
            }
            json.put("error_msg", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject rejoinDriver(Context c, int id, List params) {
        return postJson(c, "/json/driver/__ph__/rejoin/".replace("__ph__", String.valueOf(id)), params);
    }

    public static JSONObject relieveDriver(Context c, int id, List params) {
        return postJson(c, "/json/driver/__ph__/relieve/".replace("__ph__", String.valueOf(id)), params);
    }

    public static JSONObject addDriver(Context c, List params) {
        return postJson(c, "/json/driver/add/", params);
    }

    public static JSONObject addAssetMt(Context c, List params) {
        return postAssetJson(c, "/json/asset-mt/add/", params);
    }

    public static JSONObject assignDriverToVehicles(Context c, int id, List params) {
        return postJson(c, "/json/driver/__ph__/assign-to-vehicles/".replace("__ph__", String.valueOf(id)), params);
    }

    public static JSONObject deleteDriver(Context c, int id) {
        // Deletion sends no parameters; the id travels only in the path.
        return postJson(c, "/json/driver/__ph__/delete/".replace("__ph__", String.valueOf(id)), null);
    }

    public static JSONObject bulkDeleteAssetMts(Context c, int id) {
        ArrayList params = new ArrayList();
        // The ids value is a bracketed one-element list in text form; for id 7 it is "[7]".
        params.add(new Pair("ids", "[" + id + "]"));
        return postAssetJson(c, "/json/asset-mts/bulk-delete/", params);
    }
}

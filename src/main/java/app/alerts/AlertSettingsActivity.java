/*
 * Loads an account's assets, geofences and current alert settings from the server and lets the
 * user edit one alert type at a time in a bottom-sheet form. The user picks assets, and for fence
 * types first picks geofences. Only the changes are sent back. LoadDataTask fills two parallel
 * stores from the response: an original copy kept for comparison and an edited copy that the form
 * writes to. Both are keyed by alert type and hold one AlertConfig per position in assets; the
 * fence stores add a fence-id level. The pickers set selectedFenceIds and selectedAssetIds,
 * fillAlertForm copies the chosen config into the form, and saveAlert writes the form back. The
 * send button runs BuildPacketTask, whose buildPacket diffs edited against original and hands the
 * result to SaveAlertsTask.
 */
package app.alerts;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import app.core.ServerApi;
import app.core.TrackerConstants;
import app.core.TrackerState;
import app.data.SelectionPanel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the layout through getLayoutId, which onCreate needs before binding any view,
 * and get onDataLoaded once the stores exist. The pickers and buildPacket read assets, geofences
 * and the alert maps, which stay null until LoadDataTask succeeds, so they should only be reached
 * after onDataLoaded.
 */
public abstract class AlertSettingsActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate. SaveAlertsTask and BuildPacketTask build their ProgressDialog in a
     * field initializer from it, so those tasks must be constructed after onCreate has run.
     */
    private Context context;
    /**
     * Shared instance from TrackerState.getInstance(). LoadDataTask reads each asset's entry from
     * it to decide whether that asset gets the extra 0x10000 bit.
     */
    protected TrackerState trackerState;

    /**
     * Controls the bottom sheet that holds the alert form. fillAlertForm expands it, and the set
     * button and the back key collapse it.
     */
    private BottomSheetBehavior sheetBehavior;
    private TextView nameText;
    /**
     * Holds either the single event limit or, for temperature types, the low limit. fillAlertForm
     * decides which, and saveAlert reads it under the same rule.
     */
    private EditText limitInput;
    /**
     * Used only for the high temperature limit and hidden for every other type.
     */
    private EditText highLimitInput;
    private TextInputLayout limitLayout;
    private TextInputLayout highLimitLayout;
    /**
     * Shown only for types flagged true in eventEnabledFlags. saveAlert writes it as "fuel_cut"
     * only for those same types.
     */
    private SwitchCompat fuelCutSwitch;
    private EditText mobileInput;
    private EditText emailInput;
    private SwitchCompat emergencySwitch;
    /**
     * Its checked state becomes AlertConfig.enabled in saveAlert. Listeners in onCreate keep it in
     * step with the three delivery switches.
     */
    private SwitchCompat masterSwitch;
    /**
     * The three delivery switches map to bits of AlertConfig.mode: app is 1, SMS is 2 and email is
     * 4.
     */
    private SwitchCompat appSwitch;
    private SwitchCompat smsSwitch;
    private SwitchCompat emailSwitch;
    /**
     * Its tag carries the alert type currently shown in the form as a Long. fillAlertForm sets it
     * and the click handler casts it back with (long).
     */
    private MaterialButton setAlertButton;
    private MaterialButton sendButton;

    private JSONArray assets; // assets list
    private SparseIntArray assetIndexById; // map true asset id -> position in assets JSONArray
    /**
     * Raw geofence objects from the response. fenceIndexById maps each "fenceId" to its position
     * here and is used to look up fence names.
     */
    private JSONArray geofences;
    private SparseIntArray fenceIndexById;
    /**
     * Entries are boxed Long values, so membership tests need a Long argument such as 0x10000L; an
     * int literal would never match.
     */
    protected ArrayList supportList; // list of supported alert types from tracker support list

    private HashMap originalAlerts; // original alert settings from server
    private HashMap editedAlerts; // edited alert settings by user
    /**
     * Maps an alert type to a map from fence id (Long) to a per-asset AlertConfig array, with
     * positions matching assets. editedFenceAlerts has the same shape and starts as a deep copy,
     * so its edits never reach the originals used for diffing.
     */
    private HashMap originalFenceAlerts;
    private HashMap editedFenceAlerts;

    private ArrayList selectedAssetIds; // running selected alert on these assets for current alert type
    /**
     * Holds Integer fence ids. Null means the current type is a per-asset alert. When non-null,
     * saveAlert and fillAlertForm use the fence stores instead of editedAlerts.
     */
    private ArrayList selectedFenceIds;
    private SelectionPanel assetPicker;
    private SelectionPanel fencePicker;

    /**
     * One alert setting for one asset, and for one fence when stored in a fence map. mode is the
     * delivery bitmask (1 app, 2 SMS, 4 email), mobile and email are "" when absent, and data
     * holds the type-specific keys such as limit, low_limit, high_limit, fuel_cut and emr.
     */
    private static class AlertConfig {
        boolean enabled;
        int mode;
        String mobile;
        String email;
        JSONObject data;

        AlertConfig(boolean onOff, int alertMode, String mob, String mail, JSONObject alertData) {
            enabled = onOff;
            mode = alertMode;
            mobile = mob;
            email = mail;
            data = alertData;
        }

        /**
         * Deep-copies data by serializing and reparsing it, so each asset that receives the same
         * form result gets its own JSONObject. If reparsing throws, the exception is printed and
         * null is returned.
         */
        AlertConfig copy() {
            AlertConfig out = null;

            try {
                out = new AlertConfig(enabled, mode, mobile, email, new JSONObject(data.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return out;
        }

        /**
         * Builds the server object for one asset. Android's JSONObject.put with a null value
         * removes the key, so a mobile that does not parse as a long leaves "mobile" out entirely.
         * Example: "5551234" is sent as 5551234, while "" or "+1 555" make parseLong throw and
         * omit the key. email is always sent, even as "".
         */
        JSONObject toJson(long alertType, int assetId) throws JSONException {
            JSONObject out = new JSONObject()
                    .put("alert", alertType)
                    .put("asset", assetId)
                    .put("mode", mode)
                    .put("data", data)
                    .put("email", email);
            Long mobileValue;

            try {
                mobileValue = Long.parseLong(mobile);
            } catch (Exception e) {
                mobileValue = null;
            }

            out.put("mobile", mobileValue);

            return out;
        }

        /**
         * Adds the "fence" key on top of toJson, so fence rows carry alert, asset, mode, data,
         * email, an optional mobile and fence.
         */
        JSONObject toFenceJson(long alertType, long fenceId, int assetId) throws JSONException {
            JSONObject out = toJson(alertType, assetId);
            out.put("fence", fenceId);

            return out;
        }
    }

    /**
     * Fetches the settings on a worker thread behind a progress dialog the user cannot cancel.
     * onPostExecute runs on the main thread and builds every store before calling onDataLoaded.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, JSONObject> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Getting data");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected JSONObject doInBackground(Void... params) {
            return ServerApi.getAlertSettings(context);
        }

        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            JSONArray alerts;
            JSONArray fenceAlerts;
            JSONObject device;

            try {
                // Any missing key throws JSONException. The catch at the end only prints it, so
                // the rest of the parsing and onDataLoaded are skipped.
                if (!result.getBoolean("error")) {
                    JSONArray devices = result.getJSONArray("devices");
                    JSONArray jsonSupportList;

                    // Each support-list entry is read as a long and boxed to Long, which keeps the
                    // later supportList.contains(0x10000L) check working.
                    jsonSupportList = result.getJSONArray("support_list");
                    supportList = new ArrayList();
                    for (int i = 0; i < jsonSupportList.length(); i++)
                        supportList.add(jsonSupportList.getLong(i));

                    assetIndexById = new SparseIntArray();
                    assets = result.getJSONArray("assets");

                    // With no assets, a dialog finishes the activity when OK is pressed. Parsing
                    // still continues below with an empty assets array in the meantime.
                    if (assets.length() < 1) {
                        new AlertDialog.Builder(context)
                                .setTitle("Oops!")
                                .setMessage("There is no asset in your account")
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                                .create()
                                .show();
                    }

                    alerts = result.getJSONArray("alerts");
                    fenceAlerts = result.getJSONArray("fence_alerts");

                    // Finds each asset's supportedFunctions mask. It first tries the device at the
                    // same position and falls back to scanning every device; if no device carries
                    // the asset id, the mask stays 0. Example: with asset ids [7, 9] and device
                    // assetIds [9, 7], position 0 mismatches and the scan finds devices[1] for
                    // asset 7.
                    for (int i = 0; i < assets.length(); i++) {
                        device = devices.getJSONObject(i);
                        JSONObject asset = assets.getJSONObject(i);
                        long supportedFunctions;

                        if (device.getInt("assetId") != asset.getInt("id")) {
                            supportedFunctions = 0;

                            for (int j = 0; j < devices.length(); j++) {
                                device = devices.getJSONObject(j);

                                if (device.getInt("assetId") == asset.getInt("id")) {
                                    supportedFunctions = device.getLong("supportedFunctions");

                                    break;
                                }
                            }
                        } else {
                            supportedFunctions = device.getLong("supportedFunctions");
                        }

                        int assetId = asset.getInt("id");

                        // Extra functions (the asset's feature bits) add 0x10000 to this asset's
                        // mask, and the type is added to supportList at most once. An asset this
                        // module hasn't loaded has none.
                        if (trackerState.getEntry(assetId) != null && trackerState.getEntry(assetId).features > 0) {
                            supportedFunctions |= 0x10000L;

                            if (!supportList.contains(0x10000L))
                                supportList.add(0x10000L);
                        }

                        // Writing the mask into the asset object is what lets showAssetPicker
                        // filter on asset.getLong("supportedFunctions").
                        asset.put("supportedFunctions", supportedFunctions);
                        assets.put(i, asset);

                        // append accepts keys in any order, so ids need not be sorted. If an id
                        // appears twice, the later position wins.
                        assetIndexById.append(assetId, i);
                    }

                    long alertType;
                    int assetId;
                    int mode;
                    String mobile;
                    String email;
                    JSONObject data;
                    AlertConfig[] configs;
                    AlertConfig[] configsEdited;

                    originalAlerts = new HashMap();
                    editedAlerts = new HashMap();

                    // Every server alert row is stored as enabled. The original config keeps the
                    // parsed data object, while the edited config gets a reparsed copy, so form
                    // edits cannot change what diffAssetAlerts compares against. deliveryMethod
                    // defaults to 1, which means app only.
                    for (int i = 0; i < alerts.length(); i++) {
                        JSONObject packet = alerts.getJSONObject(i);

                        alertType = packet.getLong("alertType");
                        assetId = packet.getInt("asset");
                        mode = packet.optInt("deliveryMethod", 1);
                        // optString yields "" for a missing key and the text "null" for a JSON
                        // null; nullToEmpty turns both into "" so later equals checks never meet
                        // null.
                        mobile = nullToEmpty(packet.optString("mobile"));
                        email = nullToEmpty(packet.optString("email"));
                        data = packet.getJSONObject("data");
                        configs = (AlertConfig[]) originalAlerts.get(alertType);
                        configsEdited = (AlertConfig[]) editedAlerts.get(alertType);

                        // Rows for asset ids not in assets are skipped. The puts below still run
                        // for them, so a type seen only with unknown assets maps to null arrays,
                        // which diffAssetAlerts treats as an empty side.
                        if (assetIndexById.get(assetId, -1) > -1) {
                            if (configs == null) {
                                // Arrays are sized to assets.length() so positions match assets.
                                // Positions with no server row stay null, which every reader
                                // treats as no alert.
                                configs = new AlertConfig[assets.length()];
                                configsEdited = new AlertConfig[assets.length()];
                            }

                            configs[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, data);
                            configsEdited[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, new JSONObject(data.toString()));
                        }

                        originalAlerts.put(alertType, configs);
                        editedAlerts.put(alertType, configsEdited);
                    }

                    long fenceId;
                    HashMap<Long, AlertConfig[]> fenceConfigs;
                    HashMap<Long, AlertConfig[]> fenceConfigsEdited;

                    // Uses put rather than append, so geofences in any order are indexed
                    // correctly.
                    fenceIndexById = new SparseIntArray();
                    geofences = result.getJSONArray("geofences");

                    for (int i = 0; i < geofences.length(); i++)
                        fenceIndexById.put(geofences.getJSONObject(i).getInt("fenceId"), i);

                    originalFenceAlerts = new HashMap();
                    editedFenceAlerts = new HashMap();

                    for (int i = 0; i < fenceAlerts.length(); i++) {
                        JSONObject packet = fenceAlerts.getJSONObject(i);

                        alertType = packet.getLong("alertType");
                        // Read with getInt and widened to long, so the boxed key is a Long like
                        // every other fence-id key.
                        fenceId = packet.getInt("fence");
                        assetId = packet.getInt("asset");
                        mode = packet.optInt("deliveryMethod", 1);
                        mobile = nullToEmpty(packet.optString("mobile"));
                        email = nullToEmpty(packet.optString("email"));
                        data = packet.getJSONObject("data");
                        // Two levels: alert type to fence id to per-asset array. A new fence id
                        // under an existing type gets fresh arrays of assets.length().
                        fenceConfigs = (HashMap) originalFenceAlerts.get(alertType);
                        fenceConfigsEdited = (HashMap) editedFenceAlerts.get(alertType);

                        if (assetIndexById.get(assetId, -1) > -1) {
                            if (fenceConfigs == null) {
                                fenceConfigs = new HashMap();
                                fenceConfigsEdited = new HashMap();
                            }

                            configs = fenceConfigs.get(fenceId);
                            configsEdited = fenceConfigsEdited.get(fenceId);

                            if (configs == null) {
                                configs = new AlertConfig[assets.length()];
                                configsEdited = new AlertConfig[assets.length()];
                            }

                            configs[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, data);
                            configsEdited[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, new JSONObject(data.toString()));

                            fenceConfigs.put(fenceId, configs);
                            fenceConfigsEdited.put(fenceId, configsEdited);
                        }

                        originalFenceAlerts.put(alertType, fenceConfigs);
                        editedFenceAlerts.put(alertType, fenceConfigsEdited);
                    }

                    // onDataLoaded runs while the progress dialog is still showing; the dialog
                    // closes right after it returns.
                    onDataLoaded();
                    progressDialog.cancel();
                } else {
                    // On a server error the message layout is hidden and error_msg is shown.
                    // onDataLoaded is not called, so the stores stay unset.
                    progressDialog.cancel();
                    findViewById(R.id.msg_layout).setVisibility(View.GONE);

                    new AlertDialog.Builder(context)
                            .setTitle("Error!")
                            .setMessage(result.getString("error_msg"))
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a built packet to the server and reports success or error_msg in a dialog. user and
     * pass are only forwarded to ServerApi; BuildPacketTask passes null for both.
     */
    private class SaveAlertsTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Field initializers run in the constructor, so context must already be set.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        private final JSONObject packet;
        private final String validatedUser;
        private final String validatedPass;

        public SaveAlertsTask(JSONObject alerts, String user, String pass) {
            packet = alerts;
            validatedUser = user;
            validatedPass = pass;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected JSONObject doInBackground(Void... params) {
            return ServerApi.saveAlertSettings(context, packet, validatedUser, validatedPass);
        }

        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            progressDialog.cancel();

            try {
                AlertDialog.Builder dialog;
                String message;
                String title;

                if (!result.getBoolean("error")) {
                    message = "Alert settings saved successfully";
                    title = "Success!";
                } else {
                    message = result.getString("error_msg");
                    title = "Failure!";
                }

                dialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                dialog.create().show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs buildPacket on a worker thread. A JSONException makes doInBackground return null, which
     * shows a Snackbar instead of sending anything.
     */
    private class BuildPacketTask extends AsyncTask<Void, Void, JSONObject> {
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected JSONObject doInBackground(Void... params) {
            JSONObject packet = null;

            try {
                packet = buildPacket();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return packet;
        }

        protected void onPostExecute(JSONObject packet) {
            progressDialog.cancel();

            if (packet == null)
                Snackbar.make(sendButton, "Failed to create sending packet", Snackbar.LENGTH_LONG).show();
            else
                new SaveAlertsTask(packet, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void addAssetAlert(long alertType, int assetId, JSONArray add, AlertConfig config) throws JSONException {
        add.put(config.toJson(alertType, assetId));
    }

    private void addFenceAlert(long alertType, long fenceId, int assetId, JSONArray add, AlertConfig config) throws JSONException {
        add.put(config.toFenceJson(alertType, fenceId, assetId));
    }

    /**
     * Compares one alert type's arrays position by position and sorts each asset into one of three
     * outcomes. It is added when it became enabled, marked removed when it was enabled and became
     * disabled or missing, and updated when enabled on both sides with a changed field. A null
     * entry counts as not enabled. If one whole array is null, the other side's enabled entries
     * are all added or all removed. Example: before[0] enabled with mode 1 and after[0] enabled
     * with mode 3 gives an update; before[1] null and after[1] disabled gives nothing.
     */
    private void diffAssetAlerts(long alertType, AlertConfig[] before, AlertConfig[] after, JSONArray add, JSONArray update, ArrayList ids, ArrayList assetIds) throws JSONException {
        for (int i = 0; i < assets.length(); i++) {
            int assetId = assets.getJSONObject(i).getInt("id");

            if (before == null || after == null) {
                if (before == null && after != null && after[i] != null && after[i].enabled)
                    addAssetAlert(alertType, assetId, add, after[i]);

                else if (before != null && after == null && before[i] != null && before[i].enabled)
                    markAssetRemoved(alertType, assetId, before[i], ids, assetIds);
            }

            else if (before[i] == null && after[i] != null && after[i].enabled)
                addAssetAlert(alertType, assetId, add, after[i]);

            else if (before[i] != null && before[i].enabled && after[i] == null)
                markAssetRemoved(alertType, assetId, before[i], ids, assetIds);

            else if (before[i] != null && after[i] != null) {
                if (!before[i].enabled && after[i].enabled)
                    addAssetAlert(alertType, assetId, add, after[i]);

                else if (before[i].enabled && !after[i].enabled)
                    markAssetRemoved(alertType, assetId, before[i], ids, assetIds);

                else if (after[i].enabled && before[i].enabled) {
                    // mobile and email are compared with equals. Every load and saveAlert path
                    // stores "" rather than null, so both sides are non-null.
                    boolean anyChanged = before[i].mode != after[i].mode;

                    if (!before[i].mobile.equals(after[i].mobile) || !before[i].email.equals(after[i].email))
                        anyChanged = true;

                    // data is compared in both directions so added or dropped keys count as
                    // changes: a key missing on one side gives opt() == null, and equals(null) is
                    // false. Example: before {limit: 80, emr: false} and after {limit: 90, emr:
                    // false} differ on limit.
                    if (!anyChanged) {
                        Iterator<String> beforeIterator = before[i].data.keys();

                        while (beforeIterator.hasNext()) {
                            String key = beforeIterator.next();

                            if (!before[i].data.get(key).equals(after[i].data.opt(key)))
                                anyChanged = true;
                        }

                        Iterator<String> afterIterator = after[i].data.keys();

                        while (afterIterator.hasNext()) {
                            String key = afterIterator.next();

                            if (!after[i].data.get(key).equals(before[i].data.opt(key)))
                                anyChanged = true;
                        }
                    }

                    if (anyChanged)
                        update.put(after[i].toJson(alertType, assetId));
                }
            }
        }
    }

    /**
     * Applies the same add, remove and update rules as diffAssetAlerts for every fence-and-asset
     * pair of one alert type. It looks both maps up itself, and a fence missing on one side counts
     * like a null array. Only fence ids present in geofences and assets present in assets are
     * visited, so stored entries for other ids never reach the packet.
     */
    private void diffFenceAlerts(long alertType, JSONArray add, JSONArray update, ArrayList ids, ArrayList assetIds, ArrayList fences) throws JSONException {
        HashMap<Long, AlertConfig[]> after = (HashMap) editedFenceAlerts.get(alertType);
        HashMap<Long, AlertConfig[]> before = (HashMap) originalFenceAlerts.get(alertType);

        for (int i = 0; i < geofences.length(); i++) {
            long fenceId = geofences.getJSONObject(i).getLong("fenceId");

            for (int j = 0; j < assets.length(); j++) {
                int assetId = assets.getJSONObject(j).getInt("id");

                if (before == null && after != null) {
                    AlertConfig[] fenceAfter = after.get(fenceId);

                    if (fenceAfter != null && fenceAfter[j] != null && fenceAfter[j].enabled)
                        addFenceAlert(alertType, fenceId, assetId, add, fenceAfter[j]);
                }

                else if (before != null && after == null) {
                    AlertConfig[] fenceBefore = before.get(fenceId);

                    if (fenceBefore != null && fenceBefore[j] != null && fenceBefore[j].enabled)
                        markFenceRemoved(alertType, fenceId, assetId, fenceBefore[j], ids, fences, assetIds);
                }

                else if (before != null && after != null) {
                    AlertConfig[] fenceBefore = before.get(fenceId);
                    AlertConfig[] fenceAfter = after.get(fenceId);

                    if (fenceBefore == null && fenceAfter != null) {
                        if (fenceAfter[j] != null && fenceAfter[j].enabled)
                            addFenceAlert(alertType, fenceId, assetId, add, fenceAfter[j]);
                    }

                    else if (fenceBefore != null && fenceAfter == null) {
                        if (fenceBefore[j] != null && fenceBefore[j].enabled)
                            markFenceRemoved(alertType, fenceId, assetId, fenceBefore[j], ids, fences, assetIds);
                    }

                    else if (fenceBefore != null && fenceAfter != null) {
                        if (fenceBefore[j] == null && fenceAfter[j] != null && fenceAfter[j].enabled)
                            addFenceAlert(alertType, fenceId, assetId, add, fenceAfter[j]);

                        else if (fenceBefore[j] != null && fenceBefore[j].enabled && fenceAfter[j] == null)
                            markFenceRemoved(alertType, fenceId, assetId, fenceBefore[j], ids, fences, assetIds);

                        else if (fenceBefore[j] != null && fenceAfter[j] != null) {
                            if (!fenceBefore[j].enabled && fenceAfter[j].enabled)
                                addFenceAlert(alertType, fenceId, assetId, add, fenceAfter[j]);

                            else if (fenceBefore[j].enabled && !fenceAfter[j].enabled)
                                markFenceRemoved(alertType, fenceId, assetId, fenceBefore[j], ids, fences, assetIds);

                            else if (fenceBefore[j].enabled && fenceAfter[j].enabled) {
                                boolean anyChanged = fenceBefore[j].mode != fenceAfter[j].mode;

                                if (!fenceBefore[j].mobile.equals(fenceAfter[j].mobile) || !fenceBefore[j].email.equals(fenceAfter[j].email))
                                    anyChanged = true;

                                // Unlike the asset version, the data keys are scanned even when
                                // mode, mobile or email already differ; the outcome is the same
                                // update.
                                Iterator<String> beforeIterator = fenceBefore[j].data.keys();

                                while (beforeIterator.hasNext()) {
                                    String key = beforeIterator.next();

                                    if (!fenceBefore[j].data.get(key).equals(fenceAfter[j].data.opt(key)))
                                        anyChanged = true;
                                }

                                Iterator<String> afterIterator = fenceAfter[j].data.keys();

                                while (afterIterator.hasNext()) {
                                    String key = afterIterator.next();

                                    if (!fenceAfter[j].data.get(key).equals(fenceBefore[j].data.opt(key)))
                                        anyChanged = true;
                                }

                                if (anyChanged)
                                    update.put(fenceAfter[j].toFenceJson(alertType, fenceId, assetId));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each removal adds one entry to each list, so the lists of types and of assets (and fences)
     * line up index for index. They must stay Long and Integer, because buildPacket unboxes them
     * with (long) and (int) casts. config is not read.
     */
    private void markAssetRemoved(long alertType, int assetId, AlertConfig config, ArrayList ids, ArrayList assets) {
        ids.add(alertType);
        assets.add(assetId);
    }

    /**
     * Appends one entry to each of the three lists per removal, so types, assets and fences stay
     * aligned index for index.
     */
    private void markFenceRemoved(long alertType, long fenceId, int assetId, AlertConfig config, ArrayList ids, ArrayList fences, ArrayList assets) {
        ids.add(alertType);
        assets.add(assetId);
        fences.add(fenceId);
    }

    /**
     * Packet shape: {"alerts": {add, update, del: {assets, alerts}}, "fence_alerts": {add, update,
     * del: {assets, alerts, fences}}}. add and update hold toJson objects, and del holds one entry
     * per removal in each list, index for index.
     */
    private JSONObject buildPacket() throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray add;
        JSONArray update;
        JSONArray del;
        ArrayList delIds = new ArrayList();
        ArrayList delAssets = new ArrayList();

        // make packet for alerts
        add = new JSONArray();
        update = new JSONArray();

        // Only types present in editedAlerts are visited. LoadDataTask puts every loaded type into
        // both maps and nothing removes keys, so every original type is reached too.
        Set<Map.Entry<Long, AlertConfig[]>> editedSet = editedAlerts.entrySet();

        for (Map.Entry<Long, AlertConfig[]> entry : editedSet) {
            long alertType = entry.getKey();
            AlertConfig[] before = (AlertConfig[]) originalAlerts.get(alertType);
            AlertConfig[] after = entry.getValue();

            diffAssetAlerts(alertType, before, after, add, update, delIds, delAssets);
        }

        del = new JSONArray();

        for (int i = 0; i < delIds.size(); i++)
            del.put((long) delIds.get(i));

        // This local array shadows the assets field until the end of the method. diffFenceAlerts
        // below still reads the field, because the shadow is local to this method.
        JSONArray assets = new JSONArray();

        for (int i = 0; i < delAssets.size(); i++)
            assets.put((int) delAssets.get(i));

        JSONObject alerts = new JSONObject()
                .put("add", add)
                .put("update", update)
                .put("del", new JSONObject()
                        .put("assets", assets)
                        .put("alerts", del));


        // make packet for fence alerts
        add = new JSONArray();
        update = new JSONArray();
        // The lists are reused, so they must be cleared. Otherwise asset-alert removals would be
        // sent again under fence_alerts.
        delIds.clear();
        delAssets.clear();

        ArrayList delFences = new ArrayList();

        Set<Map.Entry<Long, HashMap>> fenceSet = editedFenceAlerts.entrySet(); // using edited alerts to check operation list
        for (Map.Entry<Long, HashMap> entry : fenceSet) {
            // Only the type key is used here. Every loaded fence type is in the edited map as
            // well, so types known only to the originals are still compared.
            long alertType = entry.getKey();

            diffFenceAlerts(alertType, add, update, delIds, delAssets, delFences);
        }

        del = new JSONArray();

        for (int i = 0; i < delIds.size(); i++)
            del.put((long) delIds.get(i));

        assets = new JSONArray();

        for (int i = 0; i < delAssets.size(); i++)
            assets.put((int) delAssets.get(i));

        JSONArray fences = new JSONArray();

        for (int i = 0; i < delFences.size(); i++)
            fences.put((long) delFences.get(i));

        JSONObject fenceAlerts = new JSONObject()
                .put("add", add)
                .put("update", update)
                .put("del", new JSONObject()
                        .put("assets", assets)
                        .put("alerts", del)
                        .put("fences", fences));


        out.put("alerts", alerts)
                .put("fence_alerts", fenceAlerts);

        return out;
    }

    /**
     * Maps null and the literal text "null" to "". Example: optString on a JSON null returns
     * "null", which becomes "".
     */
    private String nullToEmpty(String in) {
        String out = in;

        if (out == null || out.equals("null"))
            out = "";

        return out;
    }

    /**
     * Returns the field's integer or the default. Example: "-5" gives -5, while "", "12a" or a
     * value past int range, which makes parseInt throw, give the default.
     */
    private int parseIntOr(EditText input, int defaultValue) {
        int value;

        try {
            if (input.getText() != null && !input.getText().toString().isEmpty())
                value = Integer.parseInt(input.getText().toString());
            else
                value = defaultValue;
        } catch (NumberFormatException e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Turns the form into one AlertConfig and stores a copy for every selected asset, or for every
     * selected fence-and-asset pair. The mode bits come from the switches: app plus email gives 1
     * | 4 = 5. enabled comes from the master switch, so saving with it off stores a disabled
     * config, which the diff later reports as a removal.
     */
    private void saveAlert(long alertType) {
        int mode = 0;

        if (appSwitch.isChecked())
            mode |= 1;
        if (smsSwitch.isChecked())
            mode |= 2;
        if (emailSwitch.isChecked())
            mode |= 4;

        String mobile = (mobileInput.getText() != null && !mobileInput.getText().toString().isEmpty()) ? mobileInput.getText().toString() : "";
        String email = (emailInput.getText() != null && !emailInput.getText().toString().isEmpty()) ? emailInput.getText().toString() : "";
        JSONObject data = new JSONObject();

        try {
            // A type listed in eventLimits writes only "limit"; otherwise a temperature type
            // writes both low and high limits. A type in neither gets no limit keys, and "emr" is
            // always written.
            if (TrackerConstants.eventLimits.get(alertType) != null)
                data.put("limit", parseIntOr(limitInput, TrackerConstants.eventLimits.get(alertType)));
            else if (TrackerConstants.temperatureLowLimits.get(alertType) != null) {
                data.put("low_limit", parseIntOr(limitInput, TrackerConstants.temperatureLowLimits.get(alertType)));
                data.put("high_limit", parseIntOr(highLimitInput, TrackerConstants.temperatureHighLimits.get(alertType)));
            }

            if (TrackerConstants.eventEnabledFlags.get(alertType) != null && TrackerConstants.eventEnabledFlags.get(alertType))
                data.put("fuel_cut", fuelCutSwitch.isChecked());

            data.put("emr", emergencySwitch.isChecked());
        } catch (JSONException e) {
            Snackbar.make(sendButton, "Failed to set alert", Snackbar.LENGTH_LONG).show();

            return;
        }

        AlertConfig current = new AlertConfig(masterSwitch.isChecked(), mode, mobile, email, data);
        HashMap<Long, AlertConfig[]> fences;

        // With fences chosen, the same config goes to every selected fence for every selected
        // asset. Otherwise it goes to the per-asset store under alertType.
        if (selectedFenceIds != null) {
            fences = (HashMap) editedFenceAlerts.get(alertType);

            if (fences == null)
                fences = new HashMap<Long, AlertConfig[]>();

            // The ids are Integers, so (int) unboxes them. storeAlert's long parameter widens the
            // value and boxes it to Long, matching the fence keys built by LoadDataTask.
            for (Object fenceId : selectedFenceIds)
                storeAlert(fences, (int) fenceId, current);

            editedFenceAlerts.put(alertType, fences);
        } else {
            storeAlert(editedAlerts, alertType, current);
        }
    }

    /**
     * Works on either store, since editedAlerts (keyed by type) and a per-type fence map (keyed by
     * fence id) both map long keys to per-asset arrays. A missing array is created at
     * assets.length(). Each selected asset gets its own copy(), so a later edit to one asset
     * cannot alias another.
     */
    private void storeAlert(HashMap store, long alertType, AlertConfig alert) {
        AlertConfig[] config = (AlertConfig[]) store.get(alertType);

        if (config == null)
            config = new AlertConfig[assets.length()];

        for (int i = 0; i < selectedAssetIds.size(); i++) {
            // Selected ids come from the asset picker, which lists only ids taken from assets, so
            // the field index always holds them.
            int assetIndex = assetIndexById.get((int) selectedAssetIds.get(i));

            config[assetIndex] = alert.copy();
        }

        store.put(alertType, config);
    }

    /**
     * Starts a two-step range choice. Only hour and minute matter, because the date is pinned to 1
     * January 1970 in local time. Nothing is stored until the end time is also picked. The picker
     * opens at 00:00 in 12-hour display.
     */
    private void pickStartTime(final SharedPreferences preferences) {
        new TimePickerDialog(
                context,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(1970, Calendar.JANUARY, 1, hourOfDay, minute, 0);

                        final long startTime = calendar.getTimeInMillis();

                        pickEndTime(preferences, startTime);
                    }
                },
                0,
                0,
                false)
        .show();
    }

    /**
     * Writes start, end and the on flag together and applies them asynchronously. Cancelling this
     * second picker leaves any earlier range untouched. No order is enforced, so a range such as
     * 22:00 to 06:00 is stored as given.
     */
    private void pickEndTime(final SharedPreferences preferences, final long startTime) {
        new TimePickerDialog(
                context,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(1970, Calendar.JANUARY, 1, hourOfDay, minute, 0);

                        final long endTime = calendar.getTimeInMillis();
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putLong("time_limited_alerts_start", startTime);
                        editor.putLong("time_limited_alerts_end", endTime);
                        editor.putBoolean("time_limited_alerts_set", true);
                        editor.apply();
                    }
                },
                0,
                0,
                false)
        .show();
    }

    /**
     * The range is kept in a preferences file named after the stored username, so each user keeps
     * their own setting.
     */
    private void showLimitedTimeDialog() {
        final SharedPreferences mainPreferences = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
        final String username = mainPreferences.getString("username", "");
        final SharedPreferences preferences = getSharedPreferences(username, Context.MODE_PRIVATE);

        AlertDialog.Builder dialog;

        // The flag picks between two dialogs. When on, the user can turn it off (removing both
        // times and clearing the flag) or edit the range; when off, the user can set a range.
        // Either edit path restarts the two-step picker.
        if (preferences.getBoolean("time_limited_alerts_set", false)) {
            String startTime = ServerApi.formatTime(preferences.getLong("time_limited_alerts_start", 0));
            String endTime = ServerApi.formatTime(preferences.getLong("time_limited_alerts_end", 0));

            dialog = new AlertDialog.Builder(context)
                    .setTitle("Turn Off/Edit Range")
                    .setMessage("'Limited Time Alerts' functionality is ON. Current time range is '" + startTime + " - " + endTime + "'.")
                    .setPositiveButton("Turn Off", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.remove("time_limited_alerts_start");
                            editor.remove("time_limited_alerts_end");
                            editor.putBoolean("time_limited_alerts_set", false);
                            editor.apply();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNeutralButton("Edit Range", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pickStartTime(preferences);
                        }
                    });
        } else {
            dialog = new AlertDialog.Builder(context)
                    .setTitle("Turn On")
                    .setMessage("'Limited Time Alerts' functionality is OFF. If you want to turn it on, set time range for alerts.")
                    .setPositiveButton("Set Range", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pickStartTime(preferences);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }

        dialog.create().show();
    }

    /**
     * Loads the edited config into the form only when exactly one asset is selected, and for fence
     * types exactly one fence as well. With several selected, the form shows defaults, so saving
     * writes fresh values to all of them. Any lookup failure, such as no entry yet for this type,
     * is swallowed and leaves selectedAlert null.
     */
    private void fillAlertForm(long alertType, String name) {
        AlertConfig selectedAlert = null;

        try {
            boolean fencePicked = selectedFenceIds != null && selectedFenceIds.size() == 1;
            boolean assetPicked = selectedAssetIds.size() == 1;

            if (assetPicked) {
                // geofence alert types are stored per fence
                if ((alertType & 0x7000L) > 0) {
                    if (fencePicked && assetPicked) {
                        int assetIndex = assetIndexById.get((int) selectedAssetIds.get(0));
                        // The (long) (int) casts unbox the Integer id and widen it, so get looks
                        // up a Long key as stored.
                        AlertConfig[] states = ((HashMap<Long, AlertConfig[]>) editedFenceAlerts.get(alertType)).get((long) (int) selectedFenceIds.get(0));

                        selectedAlert = states[assetIndex];
                    }
                } else {
                    if (assetPicked) {
                        int assetIndex = assetIndexById.get((int) selectedAssetIds.get(0));

                        selectedAlert = ((AlertConfig[]) editedAlerts.get(alertType))[assetIndex];
                    }
                }
            }
        } catch (Exception e) {
        }

        boolean appValue = false;
        boolean smsValue = false;
        boolean emailValue = false;
        String mobileValue = "";
        String emailText = "";
        // Integer.MIN_VALUE marks that this type has no such limit. The checks below use it to
        // choose which fields to show.
        int limitValue = TrackerConstants.eventLimits.get(alertType) == null ? Integer.MIN_VALUE : TrackerConstants.eventLimits.get(alertType);
        int lowLimitValue = TrackerConstants.temperatureLowLimits.get(alertType) == null ? Integer.MIN_VALUE : TrackerConstants.temperatureLowLimits.get(alertType);
        int highLimitValue = TrackerConstants.temperatureHighLimits.get(alertType) == null ? Integer.MIN_VALUE : TrackerConstants.temperatureHighLimits.get(alertType);
        boolean fuel_cut = false;
        boolean emr = false;

        if (selectedAlert != null) {
            // Decodes the mode bits. Example: mode 5 turns on app and email and leaves SMS off.
            appValue = (selectedAlert.mode & 1) > 0;
            smsValue = (selectedAlert.mode & 2) > 0;
            emailValue = (selectedAlert.mode & 4) > 0;
            mobileValue = selectedAlert.mobile;
            emailText = selectedAlert.email;

            limitValue = selectedAlert.data.optInt("limit", limitValue);
            lowLimitValue = selectedAlert.data.optInt("low_limit", lowLimitValue);
            highLimitValue = selectedAlert.data.optInt("high_limit", highLimitValue);
            fuel_cut = selectedAlert.data.optBoolean("fuel_cut");
            emr = selectedAlert.data.optBoolean("emr");
        }

        nameText.setText(name);

        // masterSwitch is not set directly. It follows these switches through the onCreate
        // listener, which fires only when a switch's state actually changes.
        appSwitch.setChecked(appValue);
        smsSwitch.setChecked(smsValue);
        emailSwitch.setChecked(emailValue);
        mobileInput.setText(mobileValue);
        emailInput.setText(emailText);

        // Limit types show one field with their label, and temperature types show low in
        // limitInput plus high. Other types hide and clear both fields. Example: a type with
        // default limit 80 and stored limit 90 shows "90" under its eventLimitLabels hint.
        if (limitValue > Integer.MIN_VALUE) {
            limitInput.setText(String.valueOf(limitValue));
            limitLayout.setHint(TrackerConstants.eventLimitLabels.get(alertType));
            limitLayout.setVisibility(View.VISIBLE);
            highLimitInput.setText("");
            highLimitLayout.setVisibility(View.GONE);
        } else if (lowLimitValue > Integer.MIN_VALUE) {
            limitInput.setText(String.valueOf(lowLimitValue));
            limitLayout.setHint(TrackerConstants.temperatureLowLabels.get(alertType));
            limitLayout.setVisibility(View.VISIBLE);
            highLimitInput.setText(String.valueOf(highLimitValue));
            highLimitLayout.setHint(TrackerConstants.temperatureHighLabels.get(alertType));
            highLimitLayout.setVisibility(View.VISIBLE);
        } else {
            limitInput.setText("");
            limitLayout.setVisibility(View.GONE);
            highLimitInput.setText("");
            highLimitLayout.setVisibility(View.GONE);
        }

        fuelCutSwitch.setChecked(fuel_cut);

        if (TrackerConstants.eventEnabledFlags.get(alertType) != null && TrackerConstants.eventEnabledFlags.get(alertType))
            fuelCutSwitch.setVisibility(View.VISIBLE);
        else
            fuelCutSwitch.setVisibility(View.GONE);

        emergencySwitch.setChecked(emr);

        // The set button reads this tag, so the form must have been filled at least once before it
        // is pressed.
        setAlertButton.setTag(alertType);

        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Lists assets that share at least one bit with filter, where 0 means all. The local
     * assetIndexById shadows the field and counts only the assets that pass the filter, so it
     * indexes fAssets; configs follow the field's positions in assets.
     */
    private void showAssetPicker(final long alertType, long filter, final String name) {
        try {
            final JSONArray fAssets = new JSONArray();
            ArrayList ids = new ArrayList();
            final JSONArray filteredAssets = filterSupportedAssets(assets);
            final SparseIntArray assetIndexById = new SparseIntArray();
            int index = 0;

            for (int i = 0; i < filteredAssets.length(); i++) {
                JSONObject asset = filteredAssets.getJSONObject(i);

                // filter is matched by any shared bit. Example: filter 0x10000 keeps an asset with
                // mask 0x10005 and drops one with mask 0x5.
                if (filter == 0 || (asset.getLong("supportedFunctions") & filter) != 0) {
                    fAssets.put(asset);

                    long id = asset.getLong("id");

                    ids.add(id);
                    assetIndexById.append((int) id, index++);
                }
            }

            final AlertConfig[] configs;
            final boolean single;

            // configs feeds only the summary text of checked rows. With more than one fence
            // selected it is null, so every checked row reads "Alert not set". single is passed on
            // to SelectionPanel.
            if (selectedFenceIds != null) {
                if (selectedFenceIds.size() != 1) {
                    configs = null;
                    single = false;
                } else {
                    HashMap<Long, AlertConfig[]> configEdited = (HashMap) editedFenceAlerts.get(alertType);

                    if (configEdited != null)
                        configs = configEdited.get((long) (int) selectedFenceIds.get(0));
                    else
                        configs = null;

                    single = true;
                }
            } else {
                configs = (AlertConfig[]) editedAlerts.get(alertType);
                single = true;
            }

            assetPicker = new SelectionPanel(
                    context,
                    getWindow().getDecorView().getRootView(),
                    ids,
                    true,
                    single,
                    new SelectionPanel.ItemActionListener() {

                        @Override
                        public void onItemChecked(long id) {
                        }

                        @Override
                        public void onSelectionChanged(ArrayList selectedIds) {
                            // The panel reports Long ids, which are narrowed and stored as
                            // Integers. An empty selection keeps the previous selection and leaves
                            // the form as it was.
                            if (selectedIds.size() > 0) {
                                AlertSettingsActivity.this.selectedAssetIds = new ArrayList();

                                for (Object assetId : selectedIds) {
                                    long id = (long) assetId;

                                    AlertSettingsActivity.this.selectedAssetIds.add((int) id);
                                }

                                fillAlertForm(alertType, name);
                            }
                        }
                    },
                    new SelectionPanel.NameResolver() {

                        @Override
                        public String resolveName(long id, boolean checked) {
                            String name = "";

                            if (!checked) {
                                // Unchecked rows show the asset name through the local index into
                                // fAssets. Checked rows show a summary built from configs.
                                JSONObject assetDetails = fAssets.optJSONObject(assetIndexById.get((int) id));

                                if (assetDetails != null)
                                    name = assetDetails.optString("name", "");
                            } else {
                                if (configs == null)
                                    name = "Alert not set";
                                else {
                                    try {
                                        // Uses the field index, because configs follow positions
                                        // in the full assets array.
                                        AlertConfig selectedAlert = configs[AlertSettingsActivity.this.assetIndexById.get((int) id)];
                                        StringBuilder nameBuilder = new StringBuilder();

                                        if (selectedAlert == null || !selectedAlert.enabled)
                                            name = "Alert not set";
                                        else {
                                            // Example: mode 3 on a limit type with limit 90 and
                                            // mobile set gives "Alert Method: |App|SMS|, <label>:
                                            // 90, Mobile: <number>".
                                            nameBuilder.append("Alert Method: |");

                                            if ((selectedAlert.mode & 1) > 0)
                                                nameBuilder.append("App|");
                                            if ((selectedAlert.mode & 2) > 0)
                                                nameBuilder.append("SMS|");
                                            if ((selectedAlert.mode & 4) > 0)
                                                nameBuilder.append("Email|");

                                            if (TrackerConstants.eventLimits.get(alertType) != null) {
                                                nameBuilder.append(", ");
                                                nameBuilder.append(TrackerConstants.eventLimitLabels.get(alertType));
                                                nameBuilder.append(": ");
                                                nameBuilder.append(selectedAlert.data.optInt("limit", TrackerConstants.eventLimits.get(alertType)));
                                            } else if (TrackerConstants.temperatureLowLimits.get(alertType) != null) {
                                                nameBuilder.append(", ");
                                                nameBuilder.append(TrackerConstants.temperatureLowLabels.get(alertType));
                                                nameBuilder.append(": ");
                                                nameBuilder.append(selectedAlert.data.optInt("low_limit", TrackerConstants.temperatureLowLimits.get(alertType)));
                                                nameBuilder.append(", ");
                                                nameBuilder.append(TrackerConstants.temperatureHighLabels.get(alertType));
                                                nameBuilder.append(": ");
                                                nameBuilder.append(selectedAlert.data.optInt("high_limit", TrackerConstants.temperatureHighLimits.get(alertType)));
                                            }

                                            if (selectedAlert.mobile != null && !selectedAlert.mobile.isEmpty()) {
                                                nameBuilder.append(", Mobile: ");
                                                nameBuilder.append(selectedAlert.mobile);
                                            }

                                            if (selectedAlert.email != null && !selectedAlert.email.isEmpty()) {
                                                nameBuilder.append(", Email: ");
                                                nameBuilder.append(selectedAlert.email);
                                            }

                                            if (selectedAlert.data.optBoolean("emr"))
                                                nameBuilder.append(", Emergency");

                                            name = nameBuilder.toString();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            return name;
                        }
                    }
            );
            assetPicker.show();
        } catch (JSONException e) {
            Snackbar.make(sendButton, "Failed to set alerts", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Entry point for per-asset alert types. Clearing both selections routes saveAlert and
     * fillAlertForm to editedAlerts.
     */
    protected void showAssetAlerts(long alertType, long filter, String name) {
        selectedFenceIds = null;
        selectedAssetIds = null;
        showAssetPicker(alertType, filter, name);
    }

    /**
     * Entry point for fence alert types. Choosing fences opens the asset picker with filter 0,
     * which lists every asset returned by filterSupportedAssets.
     */
    protected void showFencePicker(final long alertType, final String name) {
        selectedFenceIds = null;
        selectedAssetIds = null;

        try {
            ArrayList ids = new ArrayList();

            for (int i = 0; i < geofences.length(); i++)
                ids.add(geofences.getJSONObject(i).getLong("fenceId"));

            fencePicker = new SelectionPanel(
                    context,
                    getWindow().getDecorView().getRootView(),
                    ids,
                    true,
                    new SelectionPanel.ItemActionListener() {

                        @Override
                        public void onItemChecked(long id) {
                        }

                        @Override
                        public void onSelectionChanged(ArrayList selectedIds) {
                            if (selectedIds.size() > 0) {
                                AlertSettingsActivity.this.selectedFenceIds = new ArrayList();

                                for (Object fenceId : selectedIds) {
                                    long id = (long) fenceId;

                                    AlertSettingsActivity.this.selectedFenceIds.add((int) id);
                                }

                                showAssetPicker(alertType, 0, name);
                            }
                        }
                    },
                    new SelectionPanel.NameResolver() {

                        @Override
                        public String resolveName(long id, boolean checked) {
                            String name = "";

                            // Only unchecked fence rows get a name; checked ones show "".
                            if (!checked) {
                                JSONObject fenceDetails = geofences.optJSONObject(fenceIndexById.get((int) id));

                                if (fenceDetails != null)
                                    name = fenceDetails.optString("fenceName", "");
                            }

                            return name;
                        }
                    }
            );
            fencePicker.show();
        } catch (JSONException e) {
            Snackbar.make(sendButton, "Failed to set alerts", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses to narrow the assets shown in the picker. The default returns the same
     * array, and showAssetPicker builds its local index from whatever this returns.
     */
    protected JSONArray filterSupportedAssets(JSONArray assets) throws JSONException {
        return assets;
    }

    protected abstract int getLayoutId();

    protected abstract void onDataLoaded();

    /**
     * Closes the innermost open UI first: the asset picker, then the fence picker, then the
     * expanded sheet. Only then does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (assetPicker != null && assetPicker.isShowing())
            assetPicker.hide();

        else if (fencePicker != null && fencePicker.isShowing())
            fencePicker.hide();
        else if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        trackerState = TrackerState.getInstance();

        // Started before the views are bound. onPostExecute is posted to the main thread, so it
        // runs after onCreate returns and every field below is already assigned.
        new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        View sheetView = findViewById(R.id.sheet);

        sheetBehavior = BottomSheetBehavior.from(sheetView);
        nameText = findViewById(R.id.asset_name);

        fuelCutSwitch = findViewById(R.id.fuel_cut);
        limitLayout = findViewById(R.id.event_limton_layout);
        highLimitLayout = findViewById(R.id.high_limit_layton_layout);

        TextInputLayout mobileLayout = findViewById(R.id.mobile_layout);
        TextInputLayout emailLayout = findViewById(R.id.email_layout);

        limitInput = findViewById(R.id.event_limit);
        highLimitInput = findViewById(R.id.high_limit);
        mobileInput = findViewById(R.id.mobile);
        emailInput = findViewById(R.id.email);

        emergencySwitch = findViewById(R.id.emr);

        masterSwitch = findViewById(R.id.on_off);
        // Turning the master switch on with no delivery chosen turns on app delivery. Turning it
        // off clears all three. The listener reads switches bound further down, so it must not
        // fire before they are assigned.
        masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    if (!smsSwitch.isChecked() && !emailSwitch.isChecked())
                        appSwitch.setChecked(true);
                } else {
                    appSwitch.setChecked(false);
                    smsSwitch.setChecked(false);
                    emailSwitch.setChecked(false);
                }
            }
        });

        // Shared by the three delivery switches. The SMS and email switches carry their input
        // layout as a tag, shown only while checked, and the app switch has none. The master
        // switch then mirrors whether any delivery is on, so turning off the last one also turns
        // the master off.
        CompoundButton.OnCheckedChangeListener deliveryOptionCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.getTag() != null)
                    ((View) compoundButton.getTag()).setVisibility(isChecked ? View.VISIBLE : View.GONE);

                masterSwitch.setChecked(appSwitch.isChecked() || smsSwitch.isChecked() || emailSwitch.isChecked());
            }
        };

        appSwitch = findViewById(R.id.app);
        appSwitch.setOnCheckedChangeListener(deliveryOptionCheckListener);

        smsSwitch = findViewById(R.id.sms);
        smsSwitch.setTag(mobileLayout);
        smsSwitch.setOnCheckedChangeListener(deliveryOptionCheckListener);

        emailSwitch = findViewById(R.id.email_button);
        emailSwitch.setTag(emailLayout);
        emailSwitch.setOnCheckedChangeListener(deliveryOptionCheckListener);

        setAlertButton = findViewById(R.id.set_alert);
        setAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves for the type tagged by fillAlertForm, then collapses the sheet. Nothing is
                // sent until the send button is pressed.
                saveAlert((long) v.getTag());
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        sendButton = findViewById(R.id.send_alerts);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the diff packet off the main thread and sends it if building succeeds.
                new BuildPacketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.alert_settings_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass call below.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;
            case R.id.menu_limited_time_alerts:
                showLimitedTimeDialog();

                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

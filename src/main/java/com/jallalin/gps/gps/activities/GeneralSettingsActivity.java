/*
 * Shows the account's general settings and a locally kept auto delay time, and lets the user
 * change and save them. onCreate opens a preferences file named after the stored "username", hides
 * the POI and grouping rows unless TrackerState reports their flags, and starts LoadSettingsTask
 * on the thread pool. When the server reports no error, that task replaces the shared settings
 * object with the reply's "data" and copies its "enabled" values into the switches on the UI
 * thread. Switch listeners write back into that same object through putNestedSetting. The save
 * button sends the whole object with SaveSettingsTask and stores autoDelayMillis under
 * "parking_auto_time".
 */
package com.jallalin.gps.gps.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import com.jallalin.gps.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.core.ApiClient;
import app.core.TrackerState;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettingsActivity extends AppCompatActivity {
    private Context context;
    private SwitchCompat poiSwitch;
    private SharedPreferences prefs;
    /**
     * Five minutes in milliseconds, the same default onCreate passes when it reads the stored
     * value.
     */
    private long autoDelayMillis = 300000;
    private TextView autoDelayText;
    // Empty until loaded, so a switch turned before then is kept, as with a reply without "data".
    private JSONObject settings = new JSONObject();
    private ExtendedFloatingActionButton saveButton;
    private SwitchCompat groupingSwitch;

    /**
     * Fetches the settings in the background and returns the server's error message, or null on
     * success.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        /**
         * Builds the dialog from the activity's context field, so that field must be set before
         * the task is created, as onCreate does.
         */
        protected LoadSettingsTask() {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject response = ApiClient.getCustomerSettings(context);
            // An error reply leaves settings untouched and returns its "error_msg" for
            // onPostExecute to show.
            if (response.optBoolean("error")) {
                return response.optString("error_msg");
            }
            // The reply's "data" object becomes the object the switches edit and the save task
            // sends.
            settings = response.optJSONObject("data");
            if (settings == null) {
                settings = new JSONObject();
            }

            applyLoadedSwitches();
            return null;
        }

        /**
         * Runs on the worker thread, so each switch is updated through runOnUiThread. A missing
         * "poi" or "grouping" object leaves that switch as it was.
         */
        private void applyLoadedSwitches() {
            final JSONObject poi = settings.optJSONObject("poi");
            if (poi != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing "enabled" reads as false. setChecked fires the switch's
                        // listener when the state changes, and that listener writes the same value
                        // back into settings.
                        poiSwitch.setChecked(poi.optBoolean("enabled"));
                    }
                });

            }

            final JSONObject grouping = settings.optJSONObject("grouping");
            if (grouping != null) {
                runOnUiThread(() -> applyGroupingState(grouping));
            }
        }

        private void applyGroupingState(JSONObject grouping) {
            groupingSwitch.setChecked(grouping.optBoolean("enabled"));
        }

        @Override
        protected void onPostExecute(String respMessage) {
            progressDialog.hide();
            // Null means the load succeeded, so a snackbar appears only for errors.
            if (respMessage != null) {
                Snackbar.make(saveButton, respMessage, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends settings as it stands: the loaded keys plus any toggles applied through
     * putNestedSetting.
     */
    private class SaveSettingsTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected SaveSettingsTask() {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject response = ApiClient.saveCustomerSettings(context, settings);
            if (response.optBoolean("error")) {
                return response.optString("error_msg");
            }
            // A non-null text on success means onPostExecute always has a message to show.
            return "Success! Settings saved";
        }

        @Override
        protected void onPostExecute(String respMessage) {
            progressDialog.hide();
            Snackbar.make(saveButton, respMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for whole minutes and stores them as milliseconds with a floor of one minute. The value
     * stays in memory until the save button writes it, and Cancel leaves it unchanged.
     */
    private void showAutoDelayDialog() {
        final View view = getLayoutInflater().inflate(R.layout.auto_delay_time_dialog_content, null);
        final AppCompatEditText autoDelayInput = view.findViewById(R.id.etAutoDelay);
        autoDelayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        autoDelayInput.setHint("Auto Delay Time (Minutes)");
        new AlertDialog.Builder(context)
                .setTitle("Auto Delay Time")
                .setMessage("Asset parking will be re-enabled after 'Auto Delay Time' minutes in case of snooze or parking " +
                        "violation in 'Always' parking on case (minimum value 1 minute).")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long autoDelay;
                        try {
                            // Multiplying by a long keeps large inputs from overflowing: 40000
                            // minutes gives 2,400,000,000 ms, which exceeds the int range.
                            // Example: "5" gives 300000 and "0" is raised to 60000.
                            autoDelay = Integer.parseInt(autoDelayInput.getText().toString()) * 60000L;
                            if (autoDelay < 60 * 1000) {
                                autoDelay = 60 * 1000;
                            }
                        } catch (NullPointerException | NumberFormatException ex) {
                            // Empty text or a number too large for an int throws, and the value
                            // falls back to one minute.
                            autoDelay = 60 * 1000;
                        }
                        autoDelayMillis = autoDelay;
                        updateAutoDelayText();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void updateAutoDelayText() {
        // Integer division rounds down, so 90000 ms shows as "1 Minute" and 300000 ms as "5
        // Minutes".
        long minutes = autoDelayMillis / 60_000;
        autoDelayText.setText(minutes + " Minute" + (minutes > 1 ? "s" : ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        context = this;
        TrackerState state = TrackerState.getInstance();
        SharedPreferences session = getSharedPreferences("JallalinGPS", Activity.MODE_PRIVATE);
        // Settings saved here are kept per user, in a file named by the stored username.
        prefs = getSharedPreferences(session.getString("username", ""), Activity.MODE_PRIVATE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("General Settings");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        poiSwitch = findViewById(R.id.poiSwitch);
        // Without the flag no listener is attached, so toggling this switch never reaches
        // settings.
        if (!state.hasFlag(32)) {
            findViewById(R.id.poiText).setVisibility(View.GONE);
            findViewById(R.id.poiDescription).setVisibility(View.GONE);
        }
        else {
            poiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    putNestedSetting("poi.enabled", isChecked);
                }
            });
        }

        groupingSwitch = findViewById(R.id.groupingSwitch);
        // Works like the POI check: without the flag, grouping changes are not recorded.
        if (!state.hasFlag(332)) {
            findViewById(R.id.groupingText).setVisibility(View.GONE);
            findViewById(R.id.groupingDescription).setVisibility(View.GONE);
        } else {
            groupingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onGroupingToggled(buttonView, isChecked));
        }

        saveButton = findViewById(R.id.fabSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralSettingsActivity.SaveSettingsTask task = new GeneralSettingsActivity.SaveSettingsTask();
                // Runs alongside the preference write below, so the auto delay is stored locally
                // whatever the server answers.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                prefs.edit().putLong("parking_auto_time", autoDelayMillis).apply();
            }
        });

        GeneralSettingsActivity.LoadSettingsTask task = new GeneralSettingsActivity.LoadSettingsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.autoDelayTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoDelayDialog();
            }
        });

        // Must be assigned before updateAutoDelayText runs two lines below, since that method
        // writes to this view.
        autoDelayText = findViewById(R.id.autoDelayMinutes);

        autoDelayMillis = prefs.getLong("parking_auto_time", 5 * 60 * 1000);
        updateAutoDelayText();
    }

    private void onGroupingToggled(CompoundButton buttonView, boolean isChecked) {
        putNestedSetting("grouping.enabled", isChecked);
    }

    /**
     * Splits a dotted path, walks or creates each intermediate object, then puts the value under
     * the last key. Example: "grouping.enabled" with true sets settings.grouping.enabled. A level
     * that exists but is not an object reads as null and is replaced. It reads the settings field
     * at call time, so after loading it writes into the server's object. A JSONException is only
     * logged.
     */
    private void putNestedSetting(String path, Object value) {
        String[] parts = path.split("\\.");
        JSONObject parent = settings;
        try {
            for (int i = 0; i < parts.length - 1; ++i) {
                JSONObject child = parent.optJSONObject(parts[i]);
                if (child == null) {
                    // attach the missing level so the value is stored in settings
                    child = new JSONObject();
                    parent.put(parts[i], child);
                }
                parent = child;
            }
            parent.put(parts[parts.length - 1], value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user edit dashboard settings, which are kept in a per-user SharedPreferences file, and
 * each switch saves its key with apply() as soon as it changes. Two switches, auto refresh and the
 * working-hour chart, also control a detail row below them. Their current state is copied into
 * fields that the row click handlers check before they open a dialog. The tint helpers grey out
 * that row while the switch is off. Each switch gets its stored value before its listener is
 * attached, so loading a value never triggers a write. The tint helpers need their label views, so
 * those views are found before the first tint call.
 */
package com.jallalin.gps.gps.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import com.jallalin.gps.gps.R;

import app.core.TrackerConstants;

public class HomeDashSettingsActivity extends AppCompatActivity {
    private Context context;
    private SharedPreferences prefs;
    private TextView autoRefreshLabel, autoRefreshValue, whLabel, whSourceValue;
    /**
     * These copies of the two gating switches let the row click handlers test the current state
     * without reading the preferences again.
     */
    boolean autoRefresh, dashWhChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_dash_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Kept so the dialog builders inside the anonymous listeners have the activity as their
        // Context.
        context = HomeDashSettingsActivity.this;
        // Preferences are kept per user. The file name is the "username" value held in the shared
        // "JallalinGPS" file.
        prefs = getSharedPreferences(getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);

        SwitchCompat switchDashAtStart = findViewById(R.id.switch_DashAtStart);
        // When the key has never been written, this switch defaults to on.
        switchDashAtStart.setChecked(prefs.getBoolean("dash_at_start", true));
        switchDashAtStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("dash_at_start", isChecked).apply();
            }
        });

        autoRefresh = prefs.getBoolean("auto_refresh", true);
        SwitchCompat switchAutoLocUpdate = findViewById(R.id.switch_AutoLocUpgrade);
        switchAutoLocUpdate.setChecked(autoRefresh);
        switchAutoLocUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoRefresh = isChecked;
                prefs.edit().putBoolean("auto_refresh", autoRefresh).apply();
                // Repaints the interval row at once, so it looks disabled while auto refresh is
                // off.
                applyAutoRefreshTint(autoRefresh);
            }
        });

        findViewById(R.id.block_AutoLocUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While auto refresh is off, tapping the interval row does nothing.
                if (!autoRefresh)
                    return;
                View dialogView = getLayoutInflater().inflate(R.layout.view_dialog_text_edit, null);
                final AppCompatEditText et = dialogView.findViewById(R.id.et_txt);
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setHint("Auto Refresh Interval (Seconds)");
                new AlertDialog.Builder(context)
                        .setTitle("Auto Refresh Interval")
                        .setView(dialogView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entered seconds are stored as milliseconds, with a floor of
                                // 10000. For example, "25" gives 25000, "3" gives 3000 and is
                                // raised to 10000, and an empty or non-numeric entry throws
                                // NumberFormatException and also gives 10000.
                                int mInterval;
                                try {
                                    String str = et.getText().toString();
                                    mInterval = Integer.parseInt(str) * 1000;
                                    if (mInterval < 10000)
                                        mInterval = 10000;
                                } catch (NullPointerException | NumberFormatException e) {
                                    mInterval = 10000;
                                }
                                // Stored as a long in milliseconds, under the same key and default
                                // that are read further down.
                                prefs.edit().putLong("auto_refresh_interval", mInterval).apply();

                                // Integer division turns the stored milliseconds back into whole
                                // seconds, so 25000 shows "25 seconds".
                                autoRefreshValue.setText(mInterval / 1000 + " seconds");
                            }
                        }).setNegativeButton("Cancel", null).create().show();
            }
        });

        // If nothing is stored, the default of 10000 ms shows as "10 seconds".
        long auto_refresh_interval = prefs.getLong("auto_refresh_interval", 10000);
        autoRefreshLabel = findViewById(R.id.lbl_autoLocUpdate);
        autoRefreshValue = findViewById(R.id.lbl_autoLocUpdateValue);
        autoRefreshValue.setText((auto_refresh_interval / 1000) + " seconds");
        // This must follow the two findViewById calls above, because the tint helper writes to
        // those label fields.
        applyAutoRefreshTint(autoRefresh);

        SwitchCompat switchLocationTag = findViewById(R.id.switch_LocationTag);
        switchLocationTag.setChecked(prefs.getBoolean("show_address", false));
        switchLocationTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("show_address", isChecked).apply();
            }
        });

        SwitchCompat switchDisChart = findViewById(R.id.switch_DisChart);
        switchDisChart.setChecked(prefs.getBoolean("dash_dis_chart", false));
        switchDisChart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("dash_dis_chart", isChecked).apply();
            }
        });

        dashWhChart = prefs.getBoolean("dash_wh_chart", false);
        SwitchCompat switchWhChart = findViewById(R.id.switch_WhChart);
        switchWhChart.setChecked(dashWhChart);
        switchWhChart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dashWhChart = isChecked;
                prefs.edit().putBoolean("dash_wh_chart", dashWhChart).apply();
                applyWhTint(dashWhChart);
            }
        });

        findViewById(R.id.block_WhChartSource).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the working-hour chart is off, the source row does not open its picker.
                if (!dashWhChart)
                    return;

                new AlertDialog.Builder(context)
                        .setTitle("Working Hour Source")
                        .setItems(TrackerConstants.ignitionStatusLabels, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // the source is stored 1-based
                                prefs.edit().putInt("dash_wh_source", which + 1).apply();

                                whSourceValue.setText(TrackerConstants.ignitionStatusLabels[which]);
                            }
                        }).setNegativeButton("Cancel", null).create().show();
            }
        });

        // The default of 1 selects the first label. The stored value must be between 1 and the
        // number of labels, or the lookup below throws.
        int dash_wh_source = prefs.getInt("dash_wh_source", 1);
        whLabel = findViewById(R.id.lbl_whChartSource);
        whSourceValue = findViewById(R.id.lbl_whChartSourceValue);
        whSourceValue.setText(TrackerConstants.ignitionStatusLabels[dash_wh_source - 1]);

        applyWhTint(dashWhChart);


        SwitchCompat dashAlertsChartSwitch = findViewById(R.id.switch_AlertChart);
        dashAlertsChartSwitch.setChecked(prefs.getBoolean("dash_alerts_chart", false));
        dashAlertsChartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("dash_alerts_chart", isChecked).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The action-bar up arrow simply closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the switch is on, the label uses the primary color and the value the accent color. When
     * it is off, both use the subtext color. This needs autoRefreshLabel and autoRefreshValue to
     * be assigned already.
     */
    private void applyAutoRefreshTint(boolean isChecked) {
        int tintLabel, tintValue;
        if (isChecked) {
            tintLabel = R.color.colorPrimary;
            tintValue = R.color.colorAccent;
        } else {
            tintLabel = tintValue = R.color.subtextColor;
        }
        autoRefreshLabel.setTextColor(getResources().getColor(tintLabel));
        autoRefreshValue.setTextColor(getResources().getColor(tintValue));
    }

    /**
     * Uses the same color scheme as applyAutoRefreshTint, for the working-hour source row. This
     * needs whLabel and whSourceValue to be assigned already.
     */
    private void applyWhTint(boolean isChecked) {
        int tintLabel, tintValue;
        if (isChecked) {
            tintLabel = R.color.colorPrimary;
            tintValue = R.color.colorAccent;
        } else {
            tintLabel = tintValue = R.color.subtextColor;
        }
        whLabel.setTextColor(getResources().getColor(tintLabel));
        whSourceValue.setTextColor(getResources().getColor(tintValue));
    }
}

/*
 * Battery alert settings built on AlertSettingsActivity: it supplies the layout, narrows the asset
 * list to battery assets, and once data has loaded wires four buttons that each open the shared
 * alert editor with one bit mask.
 */
package com.jallalin.gps.bms.activities;

import android.view.View;

import app.alerts.AlertSettingsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BmsAlertSettingsActivity extends AlertSettingsActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_alert_bms_settings;
    }

    @Override
    protected JSONArray filterSupportedAssets(JSONArray jsonArray) throws JSONException {
        JSONArray filtered = new JSONArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject tracker = jsonArray.getJSONObject(i);

            if (trackerState.getBatteryAssetIds().contains(tracker.getInt("id"))) {
                filtered.put(tracker);
            }
        }

        return filtered;
    }

    @Override
    protected void onDataLoaded() {
        // The section is revealed and its listeners are attached only after the base class reports
        // loaded data.
        findViewById(R.id.alert_bms_section).setVisibility(View.VISIBLE);
        findViewById(R.id.low_bms).setOnClickListener(this::onLowAlertClick);
        findViewById(R.id.full_bms).setOnClickListener(this::onFullAlertClick);
        findViewById(R.id.charging_bms).setOnClickListener(this::onChargingAlertClick);
        findViewById(R.id.discharging_bms).setOnClickListener(this::onDischargingAlertClick);
    }

    // Alert bit masks: bits 32 to 35
    private void onLowAlertClick(View view) {
        // 4294967296 is 1L << 32, and each of the following masks doubles it, up to 34359738368 =
        // 1L << 35.
        showAssetAlerts(4294967296L, 0, "Set Asset Battery Low Alerts");
    }

    private void onFullAlertClick(View view) {
        showAssetAlerts(8589934592L, 0, "Set Asset Battery Full Alerts");
    }

    private void onChargingAlertClick(View view) {
        showAssetAlerts(17179869184L, 0, "Set Asset Battery Charging Alerts");
    }

    private void onDischargingAlertClick(View view) {
        showAssetAlerts(34359738368L, 0, "Set Asset Battery Discharging Alerts");
    }
}

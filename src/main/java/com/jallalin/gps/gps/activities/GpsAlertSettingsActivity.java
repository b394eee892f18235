/*
 * Alert configuration screen on top of AlertSettingsActivity, which supplies the layout hooks,
 * supportList, trackerState, showAssetAlerts and showFencePicker. Once the base class reports
 * loaded data, onDataLoaded reveals sections whose codes appear in supportList, and for two
 * sections also checks the tracker config. It binds each row to a handler. Each handler only
 * forwards an alert code, a second code and a dialog title. In most handlers the second code
 * equals the support code that gates the row, and rows shown without a check pass 0.
 */
package com.jallalin.gps.gps.activities;

import android.view.View;

import app.alerts.AlertSettingsActivity;

import com.jallalin.gps.R;

public class GpsAlertSettingsActivity extends AlertSettingsActivity {
    /**
     * Tells the base class which layout to inflate.
     */
    @Override protected int getLayoutId(){return R.layout.activity_alert_settings;}

    /**
     * Handlers take a View only so they fit View.OnClickListener as method references; the view
     * itself is not used.
     */
    private void setSecondEngineOvertimeAlerts(View view) {
        showAssetAlerts(32L, 256L, "Set Second Engine Overtime Alerts");
    }

    private void setTemperatureLimitAlerts(View view) {
        showAssetAlerts(134217728L, 131072L, "Set Alerts for Temperature Crossing Limits");
    }

    private void setAssetBatteryLowAlerts(View view) {
        showAssetAlerts(4294967296L, 17179869184L, "Set Asset Battery Low Alerts");
    }

    private void setAssetBatteryFullAlerts(View view) {
        showAssetAlerts(8589934592L, 17179869184L, "Set Asset Battery Full Alerts");
    }

    private void setSosAlert(View view) {
        showAssetAlerts(1048576L, 512L, "Set SOS Alert");
    }

    private void setHarshDrivingAlert(View view) {
        showAssetAlerts(1073741824L, 0L, "Set Harsh Driving Alert");
    }

    private void setCrashDetectionAlert(View view) {
        showAssetAlerts(68719476736L, 0L, "Set Crash Detection Alert");
    }

    private void setDeviceChargingDisconnectionAlert(View view) {
        showAssetAlerts(524288L, 0L, "Set Device Charging Disconnection Alert");
    }

    private void setDeviceBatteryLowAlert(View view) {
        showAssetAlerts(2097152L, 0L, "Set Device Battery Low Alert");
    }

    private void setAssetMaintenanceAlert(View view) {
        showAssetAlerts(67108864L, 0L, "Set Asset Maintenance Alert");
    }

    private void setIgnitionOffAlerts(View view) {
        showAssetAlerts(2L,
                1L, "Set Ignition Off Alerts");
    }

    private void setIgnitionOffOvertimeAlerts(View view) {
        showAssetAlerts(32768L, 1L,
                "Set Ignition Off Overtime Alerts");
    }

    private void setIgnitionOnOvertimeAlerts(View view) {
        showAssetAlerts(65536L, 1L,
                "Set Ignition On Overtime Alerts");
    }


    private void setOverSpeedingAlerts(View view) {
        showAssetAlerts(262144L, 0L, "Set Over Speeding Alerts");
    }

    private void setAcTurnedOnAlerts(View view) {
        showAssetAlerts(64L, 4L, "Set AC Turned On Alerts");
    }

    private void setAcTurnedOffAlerts(View view) {
        showAssetAlerts(128L, 4L, "Set AC Turned Off Alerts");
    }

    private void setAcOverStayAlerts(View view) {
        showAssetAlerts(256L, 4L, "Set AC Over Stay Alerts");
    }

    private void setEngineOnAlerts(View view) {
        showAssetAlerts(4L,
                2L, "Set Engine On Alerts");
    }

    private void setEngineOnOvertimeAlerts(View view) {
        showAssetAlerts(131072L, 2L,
                "Set Engine On Overtime Alerts");
    }

    /**
     * Reveals and binds both engine-on rows. Called from both branches of onDataLoaded whenever
     * code 2 is supported.
     */
    private void showEngineOnOptions() {
        findViewById(R.id.engineOnHeading).setVisibility(View.VISIBLE);
        View mView = findViewById(R.id.optEngineOn);
        mView.setVisibility(View.VISIBLE);
        mView.setOnClickListener(this::setEngineOnAlerts);
        findViewById(R.id.engineOnOvertimeHeading).setVisibility(View.VISIBLE);
        mView = findViewById(R.id.optEngineOnOvertime);
        mView.setVisibility(View.VISIBLE);
        mView.setOnClickListener(this::setEngineOnOvertimeAlerts);
    }

    /**
     * Uses the same alert codes as the ignition-off handlers but passes 2 instead of 1, matching
     * the engine-only branch that binds them.
     */
    private void setIgnitionOffAlertsBasic(View view) {
        showAssetAlerts(2L, 2L,
                "Set Ignition Off Alerts");
    }

    private void setIgnitionOffOvertimeAlertsBasic(View view) {
        showAssetAlerts(32768L,
                2L, "Set Ignition Off Overtime Alerts");
    }

    private void setDoorOpenAlerts(View view) {
        // 248 is the sum 8 + 16 + 32 + 64 + 128 of the five support codes that make this row
        // visible.
        showAssetAlerts(268435456L, 248L,
                "Set Door Open Alerts");
    }

    private void setLowFuelAlerts(View view) {
        showAssetAlerts(2048L, 65536L, "Set Low Fuel Alerts");
    }

    private void setFuelDrainageAlerts(View view) {
        showAssetAlerts(1024L, 65536L, "Set Fuel Drainage Alerts");
    }

    private void setFuelRefillAlerts(View view) {
        showAssetAlerts(512L, 65536L, "Set Fuel Refill Alerts");
    }

    private void setAlcoholDetectionAlert(View view) {
        // Passes the support code that onDataLoaded requires before binding this row.
        showAssetAlerts(-2147483648L, 536870912L, "Set Alcohol Detection Alert");
    }

    private void setFenceInAlert(View view) {
        // Fence alerts go through showFencePicker, which takes one code instead of a pair.
        showFencePicker(4096L, "Set Fence In Alert");
    }

    private void setFenceOutAlert(View view) {
        showFencePicker(8192L, "Set Fence Out Alert");
    }

    private void setInsideFenceOverStayAlert(View view) {
        showFencePicker(16385L, "Set Inside Fence Over Stay Alert");
    }

    private void setSecondEngineTurnedOnAlerts(View view) {
        showAssetAlerts(8L, 256L, "Set Second Engine Turned On Alerts");
    }

    private void setSecondEngineTurnedOffAlerts(View view) {
        showAssetAlerts(16L, 256L, "Set Second Engine Turned Off Alerts");
    }

    private void setIgnitionOnAlerts(View view) {
        showAssetAlerts(1L, 1L, "Set Ignition On Alerts");
    }

    /**
     * Runs once the base class has loaded its data. With no support list nothing is revealed or
     * bound, and rows keep their layout state.
     */
    @Override protected void onDataLoaded() {
        if (supportList == null)
            return;
        // gpsAlerts
        if (!supportList.contains(1L)) {
            // Neither ignition nor engine support: the whole engine-on block is hidden.
            if (!supportList.contains(2L)) {
                findViewById(R.id.headerEngineOn).setVisibility(View.GONE);
                findViewById(R.id.engineOnText).setVisibility(View.GONE);
            }
            else { // engine-only configuration: ignition on options are hidden
                showEngineOnOptions();
                findViewById(R.id.ignitionOnHeading).setVisibility(View.GONE);
                findViewById(R.id.optIgnitionOn).setVisibility(View.GONE);
                findViewById(R.id.optIgnitionOff).setOnClickListener(this::setIgnitionOffAlertsBasic);
                findViewById(R.id.optIgnitionOffOvertime).setOnClickListener(this::setIgnitionOffOvertimeAlertsBasic);
                findViewById(R.id.ignitionOnOvertimeHeading).setVisibility(View.GONE);
                findViewById(R.id.optIgnitionOnOvertime).setVisibility(View.GONE);
            }
        }
        else {
            // Ignition support binds the full ignition handlers, and engine rows are added only
            // when code 2 is also present.
            findViewById(R.id.optIgnitionOn).setOnClickListener(this::setIgnitionOnAlerts);
            findViewById(R.id.optIgnitionOff).setOnClickListener(this::setIgnitionOffAlerts);
            if (supportList.contains(2L)) {
                showEngineOnOptions();
            }
            findViewById(R.id.optIgnitionOffOvertime).setOnClickListener(this::setIgnitionOffOvertimeAlerts);
            findViewById(R.id.optIgnitionOnOvertime).setOnClickListener(this::setIgnitionOnOvertimeAlerts);
        }
        // Over speeding is bound for every asset without a support check.
        findViewById(R.id.optOverspeeding).setOnClickListener(this::setOverSpeedingAlerts);
        if (supportList.contains(4L)) {
            findViewById(R.id.acHeading).setVisibility(View.VISIBLE);
            findViewById(R.id.optAcOn).setOnClickListener(this::setAcTurnedOnAlerts);
            findViewById(R.id.optAcOff).setOnClickListener(this::setAcTurnedOffAlerts);
            findViewById(R.id.optAcOverstay).setOnClickListener(this::setAcOverStayAlerts);
        }
        // Any one of these five codes is enough to show the door row.
        if (supportList.contains(8L) ||
            supportList.contains(16L) ||
            supportList.contains(32L) ||
            supportList.contains(64L) ||
            supportList.contains(128L)) {
            findViewById(R.id.doorHeading).setVisibility(View.VISIBLE);
            View optView = findViewById(R.id.optDoorOpen);
            optView.setVisibility(View.VISIBLE);
            optView.setOnClickListener(this::setDoorOpenAlerts);
        }
        // The low fuel, drainage and refill rows share the fuel section and its support code.
        if (supportList.contains(65536L)) {
            findViewById(R.id.headerFuel).setVisibility(View.VISIBLE);
            findViewById(R.id.optFuelLow).setOnClickListener(this::setLowFuelAlerts);
            findViewById(R.id.headerFuel).setVisibility(View.VISIBLE);
            findViewById(R.id.optFuelDrainage).setOnClickListener(this::setFuelDrainageAlerts);
            findViewById(R.id.optFuelRefill).setOnClickListener(this::setFuelRefillAlerts);
        }
        // Alcohol detection needs both config code 4 and its support code; otherwise the header is
        // hidden explicitly.
        if (trackerState.getConfig().containsCode(4) && supportList.contains(536870912L)) {
            findViewById(R.id.headerAlcoholDetection).setVisibility(View.VISIBLE);
            findViewById(R.id.optAlcoholDetected).setOnClickListener(this::setAlcoholDetectionAlert);
        }
        else {
            findViewById(R.id.headerAlcoholDetection).setVisibility(View.GONE);
        }
        //gpsGeofenceAlerts
        findViewById(R.id.optFenceIn).setOnClickListener(this::setFenceInAlert);
        findViewById(R.id.optFenceOut).setOnClickListener(this::setFenceOutAlert);
        findViewById(R.id.optInFenceOverstay).setOnClickListener(this::setInsideFenceOverStayAlert);

        if (supportList.contains(256L)) {
            findViewById(R.id.headerSecondEngine).setVisibility(View.VISIBLE);
            findViewById(R.id.optSecondEngineTurnedOn).setOnClickListener(this::setSecondEngineTurnedOnAlerts);
            findViewById(R.id.optSecondEngineTurnedOff).setOnClickListener(this::setSecondEngineTurnedOffAlerts);
            findViewById(R.id.optSecondEngineOvertime).setOnClickListener(this::setSecondEngineOvertimeAlerts);
        }

        if (supportList.contains(131072L)) {
            findViewById(R.id.headerTemperature).setVisibility(View.VISIBLE);
            findViewById(R.id.optTemperatureCrossingLimitRange).setOnClickListener(this::setTemperatureLimitAlerts);
        }

        // Asset battery rows need config code 5 as well as the support code, and the low and full
        // handlers share that second code.
        if (trackerState.getConfig().containsCode(5)  && supportList.contains(17179869184L)) {
            findViewById(R.id.headerAssetBattery).setVisibility(View.VISIBLE);
            findViewById(R.id.optAssetBatteryLow).setOnClickListener(this::setAssetBatteryLowAlerts);
            findViewById(R.id.optAssetBatteryFull).setOnClickListener(this::setAssetBatteryFullAlerts);
        }

        if (supportList.contains(512L)) {
            findViewById(R.id.headerSos).setVisibility(View.VISIBLE);
            View sosView = findViewById(R.id.optSos);
            sosView.setVisibility(View.VISIBLE);
            sosView.setOnClickListener(this::setSosAlert);
        }

        // Harsh driving and crash detection are made visible and bound with no support check.
        View view = findViewById(R.id.optHarshDriving);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this::setHarshDrivingAlert);

        view = findViewById(R.id.optCrashDetection);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this::setCrashDetectionAlert);

        // These three rows are bound without a check and without a visibility change, so whether
        // they show depends on the layout.
        findViewById(R.id.optDeviceChargingDisconnection).setOnClickListener(this::setDeviceChargingDisconnectionAlert);
        findViewById(R.id.optDeviceBatteryLow).setOnClickListener(this::setDeviceBatteryLowAlert);
        findViewById(R.id.optAssetMaintenance).setOnClickListener(this::setAssetMaintenanceAlert);
    }
}

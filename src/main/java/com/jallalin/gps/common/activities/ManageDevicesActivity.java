/*
 * Gives the device-management base screen its Android page path and an empty JavaScript bridge
 * hook.
 */
package com.jallalin.gps.common.activities;

import app.alerts.DeviceManagementBaseActivity;

public class ManageDevicesActivity extends DeviceManagementBaseActivity {
    @Override
    protected String getPagePath() {
        return "/manage-user-devices/android/";
    }

    @Override
    protected void addJavascriptBridge() {
    }
}

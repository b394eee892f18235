/*
 * Navigation drawer host for the battery screens: it maps three menu ids to history, alerts and
 * reports fragments, opens history by default, and hides the alerts and reports items unless the
 * account has their feature flags.
 */
package com.jallalin.gps.bms.activities;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import fragments.BatteryAlertsFragment;
import fragments.BatteryHistoryFragment;
import fragments.BatteryReportsFragment;

import com.jallalin.gps.base.activities.NavigationDrawerActivity;
import com.google.android.material.navigation.NavigationView;

public class BmsMainActivity extends NavigationDrawerActivity {
    @Override
    protected int getDefaultFragmentId() {
        return R.id.nav_battery_history;
    }

    @Override
    protected Fragment createFragment(int fragmentId) {
        // Any id other than the three battery ones falls through to super.createFragment.
        if (fragmentId == R.id.nav_battery_history) {
            return new BatteryHistoryFragment();
        } else if (fragmentId == R.id.nav_battery_alert) {
            return new BatteryAlertsFragment();
        } else if (fragmentId == R.id.nav_battery_reports) {
            return new BatteryReportsFragment();
        } else {
            return super.createFragment(fragmentId);
        }
    }

    @Override
    protected void setupMenu(NavigationView navigationView) {
        // The battery menu is inflated and items are hidden before super.setupMenu runs, and the
        // inherited menu field is set from it.
        navigationView.inflateMenu(R.menu.menu_activity_bms);

        menu = navigationView.getMenu();
        MenuItem batteryAlertsMenu = menu.findItem(R.id.nav_battery_alert);

        // Feature ids checked against the account's enabled features
        if (!appData.hasFlag(194)) {
            batteryAlertsMenu.setVisible(false);
        }

        if (!appData.hasFlag(38)) {
            MenuItem reportMenu = menu.findItem(R.id.nav_battery_reports);
            reportMenu.setVisible(false);
        }

        super.setupMenu(navigationView);
    }
}

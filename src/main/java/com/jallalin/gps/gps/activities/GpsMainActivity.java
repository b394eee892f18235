/*
 * Main drawer screen. It picks the first fragment from intent extras and a preference, then builds
 * the drawer menu. Items are hidden when appData lacks their flags, and red counters show pending
 * alert reports and unseen alerts. Drawer ids map to fragments, and unknown ids go to the base
 * activity.
 */
package com.jallalin.gps.gps.activities;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.assets.AlertReportConfig;
import app.assets.AlertsFragment;
import app.assets.AndroidReportPath;
import app.assets.AssetListFragment;
import app.assets.DashboardFragment;
import app.assets.GeofenceEditorFragment;
import app.assets.SettingsFragment;
import app.assets2.AssetTabsFragment;

import com.jallalin.gps.R;
import com.jallalin.gps.base.activities.NavigationDrawerActivity;
import com.google.android.material.navigation.NavigationView;

public class GpsMainActivity extends NavigationDrawerActivity {
    @Override
    protected int getDefaultFragmentId() {
        // Example: a "track" extra of true, or "dash_at_start" set to false, opens the asset list.
        // With neither, the dashboard opens.
        return (intent.getBooleanExtra("track", false) || !prefs.getBoolean("dash_at_start", true)) ? R.id.navListAssets : R.id.navDashboard;
    }

    @Override
    protected void setupMenu(NavigationView navigationView) {
        navigationView.inflateMenu(R.menu.drawer_menu);
        menu = navigationView.getMenu();
        MenuItem alertMenuItem = menu.findItem(R.id.navAlertReports);
        // Without the flag the item is hidden. Otherwise the counter is styled only when reports
        // are pending, showing the number up to 99 and the overflow string from 100 on.
        if (!appData.hasFlag(194)) {
            alertMenuItem.setVisible(false);
        } else {
            TextView alertCounter = (TextView)alertMenuItem.getActionView();
            if (appData.getAlertReportCount() > 0) {
                alertCounter.setTextColor(getResources().getColor(R.color.maroon));
                alertCounter.setGravity(Gravity.CENTER_VERTICAL);
                alertCounter.setTypeface(null, Typeface.BOLD);
                if (appData.getAlertReportCount() < 100)
                    alertCounter.setText(String.valueOf(appData.getAlertReportCount()));
                else
                    alertCounter.setText(R.string.counter_overflow);
            }
        }

        if (!appData.hasFlag(38))
            menu.findItem(R.id.navPath).setVisible(false);

        if (!appData.hasFlag(183))
            menu.findItem(R.id.navGeofenceEditor).setVisible(false);

        // The unseen alerts badge is styled only when the count is above zero.
        if (appData.getUnseenAlertCount() > 0) {
            TextView alertCounter = (TextView) menu.findItem(R.id.navNotifications).getActionView();
            alertCounter.setTextColor(getResources().getColor(R.color.maroon));
            alertCounter.setGravity(Gravity.CENTER_VERTICAL);
            alertCounter.setTypeface(null, Typeface.BOLD);
            updateBadgeText(alertCounter);
        }

        // The base setup runs last, after this menu has been inflated and adjusted.
        super.setupMenu(navigationView);
    }

    @Override
    protected Fragment createFragment(int id) {
        Fragment fragment;

        if (id == R.id.navDashboard) {
            fragment = new DashboardFragment();
        }
        else if (id == R.id.navListAssets) {
            // Without an "asset_id" extra the list gets -1.
            fragment = new AssetListFragment(intent.getIntExtra("asset_id", -1),
                    intent.getBooleanExtra("track", false));
        }
        else if (id == R.id.navAlertReports) {
            fragment = new AlertReportConfig();
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.navAlertReports);
                if (item != null) {
                    // Opening alert reports hides their counter.
                    item.getActionView().setVisibility(View.GONE);
                }
            }
        }
        else if (id == R.id.navPath) {
            fragment = new AndroidReportPath();
        }
        else if (id == R.id.navGeofenceEditor) {
            fragment = new GeofenceEditorFragment();
        }
        else if (id == R.id.assetTabsDrawer) {
            fragment = new AssetTabsFragment();
        }
        else if (id == R.id.navNotifications) {
            fragment = new AlertsFragment();
            // Refresh the unread alerts badge on selecting alerts menu item
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.navNotifications);
                if (item != null) {
                    TextView alertCounter = (TextView) item.getActionView();
                    updateBadgeText(alertCounter);
                }
            }
        }
        else if (id == R.id.navSettings) {
            fragment = new SettingsFragment();
        }
        else {
            // Ids not handled here are passed to the base activity.
            fragment = super.createFragment(id);
        }

        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overflow_menu, menu);
        return true;
    }

    /**
     * A count of zero hides the badge, 1 to 99 shows the number, and 100 or more shows the
     * overflow string; e.g. 250 shows the overflow text.
     */
    private void updateBadgeText(TextView alertCounter) {
        int unseenAlertCount = appData.getUnseenAlertCount();
        if (unseenAlertCount == 0) {
            alertCounter.setVisibility(View.GONE);
        }
        else if (unseenAlertCount < 100) {
            alertCounter.setText(String.valueOf(unseenAlertCount));
        }
        else {
            alertCounter.setText(R.string.counter_overflow);
        }
    }
}

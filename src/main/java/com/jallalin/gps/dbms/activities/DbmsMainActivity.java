/*
 * Supplies the DBMS screens for the shared navigation drawer. createFragment maps the DBMS home,
 * settings and reports menu ids to their fragments and passes any other id to the base class. The
 * DBMS home entry opens first, and the DBMS menu is inflated before the base class sets the menu
 * up.
 */
package com.jallalin.gps.dbms.activities;

import androidx.fragment.app.Fragment;

import dbms.DbmsHomeFragment;
import dbms.DbmsReportsFragment;
import dbms.DbmsSettingsFragment;

import com.jallalin.gps.R;
import com.jallalin.gps.base.activities.NavigationDrawerActivity;
import com.google.android.material.navigation.NavigationView;

public class DbmsMainActivity extends NavigationDrawerActivity {

    @Override
    protected Fragment createFragment(int itemId) {
        if (itemId == R.id.nav_dbms) {
            return new DbmsHomeFragment();
        } else if (itemId == R.id.nav_settings) {
            return new DbmsSettingsFragment();
        } else if (itemId == R.id.nav_reports) {
            return new DbmsReportsFragment();
        }
        return super.createFragment(itemId);
    }

    @Override
    protected int getDefaultFragmentId() {
        return R.id.nav_dbms;
    }

    @Override
    protected void setupMenu(NavigationView navigationView) {
        navigationView.inflateMenu(R.menu.menu_navigation_dbms);
        super.setupMenu(navigationView);
    }

}

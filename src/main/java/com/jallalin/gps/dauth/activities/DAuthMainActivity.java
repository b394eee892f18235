/*
 * Supplies the DAuth screens for the shared navigation drawer. createFragment maps the home,
 * settings and MIS menu ids to their fragments and passes any other id to the base class. The home
 * entry opens first, and the DAuth menu is inflated before the base class sets the menu up.
 */
package com.jallalin.gps.dauth.activities;

import androidx.fragment.app.Fragment;

import app.ui.DauthFragment;
import app.ui.MisFragment;
import app.ui.SettingsFragment;

import com.jallalin.gps.R;
import com.jallalin.gps.base.activities.NavigationDrawerActivity;
import com.google.android.material.navigation.NavigationView;

public class DAuthMainActivity extends NavigationDrawerActivity {

    @Override
    protected Fragment createFragment(int itemId) {
        if (itemId == R.id.nav_home) {
            return new DauthFragment();
        } else if (itemId == R.id.nav_settings) {
            return new SettingsFragment();
        } else if(itemId == R.id.nav_mis) {
            return new MisFragment();
        }
        return super.createFragment(itemId);
    }

    @Override
    protected int getDefaultFragmentId() {
        return R.id.nav_home;
    }

    @Override
    protected void setupMenu(NavigationView navigationView) {
        navigationView.inflateMenu(R.menu.menu_navigation_dauth);
        super.setupMenu(navigationView);
    }
}

/*
 * Builds the settings screen, where each entry starts its own settings activity when tapped. The
 * four general entries always get a listener. The users, roles and devices entries depend on
 * permission flags read from the shared TrackerState when the view is created. An entry whose flag
 * is missing is hidden, and when none of the four flags is held, the headers header3 and header4
 * are hidden instead. Each listener builds its Intent from the context taken in onCreate.
 */
package app.assets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.TrackerState;

import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.ManageDevicesActivity;
import com.jallalin.gps.gps.activities.GeneralSettingsActivity;
import com.jallalin.gps.gps.activities.HomeDashSettingsActivity;
import com.jallalin.gps.gps.activities.NotificationsSettingsActivity;
import com.jallalin.gps.gps.activities.ProfileActivity;
import com.jallalin.gps.gps.activities.RolesActivity;
import com.jallalin.gps.gps.activities.UsersActivity;

public class SettingsFragment extends Fragment {
    /**
     * Set in onCreate from the host activity and read later by the click listeners; it stays null
     * until onCreate runs.
     */
    private Context context;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items added by the host or by other fragments and inflates none, so this
        // screen shows no option items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the fragment take part in the options menu, so the callback above runs for it.
        setHasOptionsMenu(true);
        // The flags are read once here, so a change in TrackerState after the view is built does
        // not change which entries are shown.
        TrackerState trackerState = TrackerState.getInstance();

        View settingsView = inflater.inflate(R.layout.settings_view, container, false);

        // Each general entry opens its own activity through an explicit Intent built from the
        // stored context.
        settingsView.findViewById(R.id.home_dash_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iSettings = new Intent(context, HomeDashSettingsActivity.class);
                startActivity(iSettings);
            }
        });

        settingsView.findViewById(R.id.notification_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iSettings = new Intent(context, NotificationsSettingsActivity.class);
                startActivity(iSettings);
            }
        });

        settingsView.findViewById(R.id.profile_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iSettings = new Intent(context, ProfileActivity.class);
                startActivity(iSettings);
            }
        });

        settingsView.findViewById(R.id.general_settings_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iSettings = new Intent(context, GeneralSettingsActivity.class);
                startActivity(iSettings);
            }
        });

        // 23 guards the users entry, 149 the roles entry, 507 and 508 the devices entry
        if(trackerState.hasFlag(23)
                || trackerState.hasFlag(149)
                || trackerState.hasFlag(507)
                || trackerState.hasFlag(508)) {

            // Each admin entry is either wired or hidden, so an entry without its flag is never
            // shown. For example, with only flags 149 and 508, the users entry is hidden while the
            // roles and devices entries open their activities and the headers stay visible.
            View item = settingsView.findViewById(R.id.users_item);
            if (trackerState.hasFlag(23))
                settingsView.findViewById(R.id.users_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent iSettings = new Intent(context, UsersActivity.class);
                        startActivity(iSettings);
                    }
                });
            else item.setVisibility(View.GONE);

            item = settingsView.findViewById(R.id.roles_item);
            if (trackerState.hasFlag(149))
                settingsView.findViewById(R.id.roles_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent iSettings = new Intent(context, RolesActivity.class);
                        startActivity(iSettings);
                    }
                });
            else item.setVisibility(View.GONE);

            item = settingsView.findViewById(R.id.device_item);
            // Either of the two flags alone is enough to wire the devices entry.
            if(trackerState.hasFlag(507)
                    || trackerState.hasFlag(508))
                settingsView.findViewById(R.id.device_item).setOnClickListener(v -> openManageDevices(v));
            else item.setVisibility(View.GONE);
        }
        else {
            // No admin flag is held, so the headers are hidden and none of the three admin entries
            // gets a listener.
            settingsView.findViewById(R.id.header3).setVisibility(View.GONE);
            settingsView.findViewById(R.id.header4).setVisibility(View.GONE);
        }
        return settingsView;
    }

    /**
     * Starts ManageDevicesActivity from the stored context when the devices entry is tapped.
     */
    private void openManageDevices(View v){
        Intent iDevice = new Intent(context, ManageDevicesActivity.class);
        startActivity(iDevice);
    }
}

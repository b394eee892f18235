/*
 * Covers the BMS main screen. It loads the customer's batteries from the server into a list with a
 * status summary, shows or hides drawer entries according to the role's permissions, opens a
 * battery's details on tap and reports a failed load. Each test resets the shared TrackerState,
 * then signs in and builds the screen through open. The exceptions are tests that change the
 * server data or the session first.
 */
package com.jallalin.gps.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BatteryDetailsActivity;
import com.jallalin.gps.bms.activities.BmsMainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.core.TrackerState;
import fragments.BatteryHistoryFragment;

public class BmsModuleTest extends AppTest {
    private BmsMainActivity main;

    @Before
    public void freshState() {
        TrackerState.reset();
    }

    private void open() throws Exception {
        signIn("asha@menon.example", "fleet123");
        main = Robolectric.buildActivity(BmsMainActivity.class).setup().get();
    }

    private Menu drawer() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void batteryListFromServerOpensDetails() throws Exception {
        open();
        // The screen starts on the battery history fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BatteryHistoryFragment);
        RecyclerView list = main.findViewById(R.id.battery_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getItemCount());
        // The summary sorts the four batteries by state: 1 + 1 + 2 = 4.
        assertEquals("1 charging, 1 discharging, 2 idle", text(R.id.battery_summary));
        assertTrue(drawer().findItem(R.id.nav_battery_alert).isVisible());
        assertTrue(drawer().findItem(R.id.nav_battery_reports).isVisible());

        tapItem(list, 1);
        BatteryDetailsActivity details = next(main, BatteryDetailsActivity.class);
        // Row 1 is the second battery, id 302. Its id travels to the details screen as the
        // battery_id extra, and the action bar title shows two parts joined by " - ".
        assertEquals(302, details.getIntent().getIntExtra("battery_id", -1));
        assertEquals("EV Pack 2 - Rack B", details.getSupportActionBar().getTitle().toString());
    }

    /** A battery the server no longer lists leaves the list at the next load. */
    @Test
    public void batteryGoneFromTheServerLeavesTheList() throws Exception {
        open();
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.battery_list)).getAdapter() != null);
        // Dropping the first battery on the server and building a fresh screen shows that each
        // load replaces the list rather than adding to what was kept.
        server.list("batteries").remove(0);
        main = Robolectric.buildActivity(BmsMainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.battery_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void alertsAndReportsNeedTheirFlags() throws Exception {
        JSONArray perms = new JSONArray();
        // Role 1 keeps only these four codes; with them the alert and report entries are hidden
        // while the history entry still shows.
        for (int perm : new int[] {19, 20, 22, 163}) {
            perms.put(perm);
        }
        server.find("roles", "id", 1).put("perms", perms);
        open();
        assertFalse(drawer().findItem(R.id.nav_battery_alert).isVisible());
        assertFalse(drawer().findItem(R.id.nav_battery_reports).isVisible());
        assertTrue(drawer().findItem(R.id.nav_battery_history).isVisible());
    }

    @Test
    public void failedLoadIsReported() throws Exception {
        signIn("asha@menon.example", "fleet123");
        // Clearing the server's sessions after sign-in makes the battery request fail even though
        // the app still holds its session.
        server.sessions.clear();
        main = Robolectric.buildActivity(BmsMainActivity.class).setup().get();
        waitFor(() -> text(R.id.battery_summary).equals("Failed to get batteries"));
        // A failed load leaves the list without an adapter, so no rows appear.
        assertEquals(null, ((RecyclerView) main.findViewById(R.id.battery_list)).getAdapter());
    }
}

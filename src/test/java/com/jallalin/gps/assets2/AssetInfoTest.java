/*
 * Robolectric tests of the asset tabs. They cover loading and saving one asset's details, field
 * validation that stops a save before any request, the validity list, and asset pickers on a
 * second stacked copy of the tabs. They also check which tabs a user sees under different
 * permissions. Each test opens a tab by its title through the TabsTest helpers and checks both the
 * widgets and the fake server's stored records.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertEquals;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jallalin.gps.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

import app.assets2.AssetTabsFragment;

public class AssetInfoTest extends TabsTest {

    /**
     * Reads an EditText's current text; it throws ClassCastException if the id names some other
     * kind of view.
     */
    private String text(View page, int id) {
        return ((EditText) page.findViewById(id)).getText().toString();
    }

    /** J23: picking an asset loads its details; the odometer is shown and saved in km. */
    @Test
    public void assetInfoLoadsAndSaves() throws Exception {
        View page = openTab("ASSET INFO").requireView();
        // Tapping the items label opens the vehicle picker, and choosing row 0 loads that asset.
        page.findViewById(R.id.items).performClick();
        tapItem(page.findViewById(R.id.recycler_vehicles), 0);
        // The odometer shows with three decimals, so the value must be in km, converted from the
        // stored unit.
        waitFor(() -> "123456.789".equals(text(page, R.id._asset_odometer)));
        assertEquals("Tata", text(page, R.id.vehicle_brand));
        assertEquals("12/03/2021", text(page, R.id.vehicle_reg_date));
        assertEquals("KL-07 AB 1234", ((android.widget.TextView) page.findViewById(R.id.items)).getText().toString());

        ((EditText) page.findViewById(R.id._asset_odometer)).setText("123460.5");
        ((EditText) page.findViewById(R.id.vehicle_brand)).setText("Tata Motors");
        page.findViewById(R.id.submit).performClick();
        waitForSnackbar(page, "Success! data saved.");
        JSONObject truck = server.find("assets", "id", 101);
        // The km figure is stored times 1000: 123460.5 km becomes 123460500.
        assertEquals(123460500, truck.getLong("odometer"));
        assertEquals("Tata Motors", truck.getJSONObject("vehicle").getString("brand"));

        // A year the server doesn't take is reported and nothing is stored.
        ((EditText) page.findViewById(R.id.vehicle_mfg_year)).setText("1850");
        page.findViewById(R.id.submit).performClick();
        waitForSnackbar(page, "Error! The manufacturing year must be a year such as 2020.");
        // The refused year leaves the earlier stored value untouched, even though the brand change
        // in the same form was valid.
        assertEquals(2021, truck.getJSONObject("vehicle").getInt("mfg_year"));
    }

    /** An odometer that doesn't parse, or an empty required field, stops the save before anything is sent; a vehicle without a year shows none. */
    @Test
    public void badOdometerAndEmptyRegistrationDateAreMarked() throws Exception {
        View page = openTab("ASSET INFO").requireView();
        page.findViewById(R.id.items).performClick();
        tapItem(page.findViewById(R.id.recycler_vehicles), 1);
        waitFor(() -> "50000.0".equals(text(page, R.id._asset_odometer)));
        assertEquals("", text(page, R.id.vehicle_mfg_year));
        ((EditText) page.findViewById(R.id._asset_odometer)).setText("9,75");
        // The request count is recorded so the following assertions can prove that nothing reached
        // the server.
        int requests = server.requests.size();
        page.findViewById(R.id.submit).performClick();
        // The test waits for the busy state to clear, so the error is checked only after
        // validation has finished.
        waitFor(() -> !busy());
        assertEquals("Please enter a valid value", ((EditText) page.findViewById(R.id._asset_odometer)).getError().toString());
        assertEquals(requests, server.requests.size());

        ((EditText) page.findViewById(R.id.vehicle_reg_date)).setText("");
        page.findViewById(R.id.submit).performClick();
        assertEquals("Required field", ((EditText) page.findViewById(R.id.vehicle_reg_date)).getError().toString());
        assertEquals(requests, server.requests.size());
    }

    /** J24: each asset with its validity date, or the placeholder when it has none (no device). */
    @Test
    public void validityListShowsDates() throws Exception {
        RecyclerView list = openTab("ASSET VALIDITY").requireView().findViewById(R.id.asset_list);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("KL-07 AB 1234", rowText(list, 0, R.id.schedule_title));
        // The expected date is computed from the current clock plus 200 days, in the dd MMM yyyy
        // format with English month names.
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 200 * DateUtils.DAY_IN_MILLIS)),
                rowText(list, 0, R.id.schedule_date));
        assertEquals("KL-07 GH 3456", rowText(list, 5, R.id.schedule_title));
        // Row 5 has no validity date, so the placeholder dashes are shown instead.
        assertEquals("-- -- ----", rowText(list, 5, R.id.schedule_date));
        // Another user's list, in the same run of the app.
        signIn("ravi@solo.example", "solo1234");
        list = openTab("ASSET VALIDITY").requireView().findViewById(R.id.asset_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** On a second visit, added over the first as the drawer adds it, each form's asset picker opens on the screen shown. */
    @Test
    public void pickersOpenOnTheSecondVisitsScreen() throws Exception {
        openTab("MAINTENANCE");
        // A second AssetTabsFragment is added over the first, as the drawer would add it, and the
        // base class's tabs field is pointed at it. Each picker below must then open on this
        // visible copy.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs = new AssetTabsFragment()).commitNow();
        View page = tab("MAINTENANCE").requireView();
        page.findViewById(R.id.addButton).performClick();
        settle();
        page.findViewById(R.id.assetsField).performClick();
        // The picker has to appear in the form of the tab being shown, not in the copy underneath
        // it.
        assertEquals(View.VISIBLE, page.findViewById(R.id.vehicle_list).getVisibility());

        View groups = tab("ASSET GROUP").requireView();
        RecyclerView groupList = groups.findViewById(R.id.list1);
        waitFor(() -> groupList.getAdapter() != null && groupList.getAdapter().getItemCount() == 2);
        // Rows of this list take taps only once they are laid out, so laidOut runs first.
        laidOut(groupList).getLayoutManager().findViewByPosition(0).performClick();
        // The group's asset field fills asynchronously; the picker is opened only after it holds
        // text.
        waitFor(() -> ((EditText) groups.findViewById(R.id.f3)).getText().length() > 0);
        groups.findViewById(R.id.f3).performClick();
        assertEquals(View.VISIBLE, groups.findViewById(R.id.vehicle_list).getVisibility());

        View drivers = tab("DRIVERS").requireView();
        RecyclerView driverList = drivers.findViewById(R.id.datalist);
        waitFor(() -> driverList.getAdapter() != null && driverList.getAdapter().getItemCount() == 2);
        tapItem(driverList, 0);
        settle();
        // Assigning is only available once a driver has been tapped and the details have settled.
        drivers.findViewById(R.id.assign_button).performClick();
        drivers.findViewById(R.id.vehicle_input).performClick();
        assertEquals(View.VISIBLE, drivers.findViewById(R.id.vehicle_list).getVisibility());
    }

    /** The tabs follow the user's permissions: a viewer gets validity, sharing and the finder. */
    @Test
    public void tabsFollowPermissions() throws Exception {
        openTab("ASSET VALIDITY");
        // The first account sees all 8 tabs.
        assertEquals(8, ((TabLayout) host.findViewById(R.id.tabLayout)).getTabCount());
        signIn("ravi@solo.example", "solo1234");
        openTab("NEAREST FINDER");
        TabLayout tabLayout = host.findViewById(R.id.tabLayout);
        // The viewer account gets 3 tabs; the one at index 1 is sharing.
        assertEquals(3, tabLayout.getTabCount());
        assertEquals("SHARE LOCATION", tabLayout.getTabAt(1).getText().toString());
    }
}

/*
 * Robolectric test of the asset group tab: listing, required and duplicate name checks, adding,
 * editing, asset membership and deletion. The page and list are held in fields, and row() lays the
 * list out before looking up a row view. The helper first() gives the adapter's first item, so a
 * wait can spot a reload after a save. The steps depend on each other: the group added early is
 * the one deleted at the end.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;

import org.json.JSONArray;
import org.junit.Test;

import app.adapter.SelectionAdapter;

public class GroupsTest extends TabsTest {
    private View page;
    private RecyclerView list;

    /**
     * findViewByPosition returns null for a row that is not laid out yet, so the list is laid out
     * first.
     */
    private View row(int position) {
        laidOut(list);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private Object first() {
        return ((SelectionAdapter) list.getAdapter()).getItem(0);
    }

    private EditText field(int id) {
        return page.findViewById(id);
    }

    /** J28: groups are listed, added (after a name the server refuses), edited, filled and deleted. */
    @Test
    public void groupsListAddEditAssignDelete() throws Exception {
        page = openTab("ASSET GROUP").requireView();
        list = page.findViewById(R.id.list1);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("North fleet", rowText(list, 0, R.id.title));

        page.findViewById(R.id.fab).performClick();
        settle();
        page.findViewById(R.id.b6).performClick();
        // An empty name is caught locally, before any request is made.
        assertEquals("This field is required", field(R.id.f1).getError().toString());
        field(R.id.f1).setText("north FLEET");
        page.findViewById(R.id.b6).performClick();
        // The name differs from an existing group's only in letter case, yet it is refused as a
        // duplicate; the error arrives after a round trip to the server.
        waitFor(() -> field(R.id.f1).getError() != null && "A group with this name exists".contentEquals(field(R.id.f1).getError()));
        field(R.id.f1).setText("West fleet");
        field(R.id.f2).setText("Palakkad side");
        Object before = first();
        page.findViewById(R.id.b6).performClick();
        waitForSnackbar(page, "Success! group saved");
        waitForReload(this::first, before);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Palakkad side", server.find("asset_groups", "name", "West fleet").getString("desc"));

        // A row's select button opens that group in the edit form.
        row(1).findViewById(R.id.selectBtn).performClick();
        settle();
        assertEquals("South fleet", field(R.id.f1).getText().toString());
        field(R.id.f2).setText("Kochi and south");
        before = first();
        page.findViewById(R.id.b6).performClick();
        waitForSnackbar(page, "Success! group saved");
        assertEquals("Kochi and south", server.find("asset_groups", "id", 32).getString("desc"));
        // The snackbar can appear before the list is rebuilt, so the test waits for the reload
        // before it touches rows.
        waitForReload(this::first, before);
        settle();

        row(0).performClick();
        // When the group's assets are loaded, each registration is followed by two spaces.
        waitFor(() -> "KL-07 CD 5678  ".equals(field(R.id.f3).getText().toString()));
        // Saved unchanged, the group keeps its assets.
        page.findViewById(R.id.b6).performClick();
        waitForSnackbar(page, "Success! group saved");
        assertEquals("[102]", server.find("asset_groups", "id", 31).getJSONArray("assets").toString());
        settle();
        row(0).performClick();
        settle();
        // The tapped group's row lists its assets.
        assertEquals("KL-07 CD 5678", ((TextView) row(0).findViewById(R.id.detail)).getText().toString());
        // Back closes the asset picker first, leaving the form open.
        page.findViewById(R.id.f3).performClick();
        // Back must close the open picker without closing the form or changing the field.
        host.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(View.GONE, page.findViewById(R.id.vehicle_list).getVisibility());
        assertEquals("KL-07 CD 5678  ", field(R.id.f3).getText().toString());
        page.findViewById(R.id.f3).performClick();
        RecyclerView vehicles = page.findViewById(R.id.recycler_vehicles);
        // Row 0 (asset 101) is selected, and row 1 (asset 102, already a member) is deselected.
        // That leaves only asset 101.
        tapItem(vehicles, 0);
        tapItem(vehicles, 1);
        page.findViewById(R.id.button_confirm).performClick();
        // Assets chosen in the picker are each followed by a single space, unlike loaded values.
        assertEquals("KL-07 AB 1234 ", field(R.id.f3).getText().toString());
        page.findViewById(R.id.b6).performClick();
        waitForSnackbar(page, "Success! group saved");
        assertEquals(new JSONArray().put(101).toString(), server.find("asset_groups", "id", 31).getJSONArray("assets").toString());

        settle();
        // Row 2 is the group added earlier in this test.
        row(2).findViewById(R.id.removeBtn).performClick();
        confirm();
        waitForSnackbar(page, "Success! Group deleted");
        assertNull(server.find("asset_groups", "name", "West fleet"));
        assertEquals(2, list.getAdapter().getItemCount());
    }
}

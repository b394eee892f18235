/*
 * Robolectric tests of the drivers tab. They cover listing, adding, editing, deleting, vehicle
 * assignment, relieving and rejoining. The helpers keep the current page and list in fields set by
 * openDrivers, which must run before any other helper. Saves go through the form's save button and
 * are checked by snackbar text. When the list is rebuilt, the saveAndReload helper waits for the
 * adapter's first item to change. The fake server's driver records are read to check what was
 * stored, including ISO-formatted dates.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;

import org.json.JSONObject;
import org.junit.Test;

import app.adapter.DetailAdapter;

public class DriversTest extends TabsTest {
    private View page;
    private RecyclerView list;

    /**
     * This is the adapter's item at position 0, used as a marker for whether the list has been
     * reloaded.
     */
    private Object first() {
        return ((DetailAdapter) list.getAdapter()).getItem(0);
    }

    /** Saves and waits for the list to be loaded again. */
    private void saveAndReload(String snackbar) throws Exception {
        // The item is captured before saving, so the wait has the old first item to compare
        // against.
        Object before = first();
        save(snackbar);
        waitForReload(this::first, before);
    }

    private EditText field(int id) {
        return page.findViewById(id);
    }

    /**
     * The page and list fields are set here, and the other helpers read them. The method waits
     * until both seeded drivers are in the adapter.
     */
    private void openDrivers() throws Exception {
        page = openTab("DRIVERS").requireView();
        list = page.findViewById(R.id.datalist);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    /**
     * The date field is clicked first to open its picker, then the base class's picker helper sets
     * the date.
     */
    private void pickDate(int fieldId, int year, int month, int day) {
        page.findViewById(fieldId).performClick();
        pickDate(year, month, day);
    }

    private void save(String snackbar) throws Exception {
        page.findViewById(R.id.save_button).performClick();
        waitForSnackbar(page, snackbar);
        // Settling after the snackbar lets the form close, or reopen, before the next step.
        settle();
    }

    /** J30: drivers are listed, added (after a mobile number the server refuses), edited and deleted. */
    @Test
    public void driversListAddEditDelete() throws Exception {
        openDrivers();
        // Row text is split across three views: code in name, driver name in value, and the
        // leaving date in note.
        assertEquals("DRV-041", rowText(list, 0, R.id.name));
        assertEquals("Manoj K", rowText(list, 0, R.id.value));
        assertEquals("31/01/2024", rowText(list, 1, R.id.note));

        page.findViewById(R.id.add_button).performClick();
        settle();
        field(R.id.name_input).setText("Ravi T");
        field(R.id.mobile_input).setText("98123");
        field(R.id.email_input).setText("ravi.t@menon.example");
        // The month argument is zero-based. Month 2 appears as 03 in the field and in the stored
        // ISO date.
        pickDate(R.id.doj_input, 2025, 2, 5);
        assertEquals("05/03/2025", field(R.id.doj_input).getText().toString());
        // A 5-digit mobile number is refused. The form stays open with the field marked, so it can
        // be corrected.
        save("Please correct the marked fields.");
        assertEquals("Enter a 10 digit mobile number", field(R.id.mobile_input).getError().toString());
        field(R.id.mobile_input).setText("9812300000");
        saveAndReload("Success! operation completed");
        // After the reload the list holds three drivers; the new one sorts last, which is why row
        // 2 is deleted below.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("2025-03-05", server.find("drivers", "name", "Ravi T").getString("doj"));

        tapItem(list, 0);
        settle();
        assertEquals("KL-07 AB 1234", ((TextView) page.findViewById(R.id.vehicles_view)).getText().toString());
        page.findViewById(R.id.edit_button).performClick();
        settle();
        // The edit form shows the stored ISO date in dd/MM/yyyy form, and saving it back unchanged
        // must keep it.
        assertEquals("01/04/2022", field(R.id.doj_input).getText().toString());
        field(R.id.email_input).setText("manoj.k@menon.example");
        saveAndReload("Success! operation completed");
        JSONObject manoj = server.find("drivers", "id", 41);
        assertEquals("manoj.k@menon.example", manoj.getString("email"));
        assertEquals("2022-04-01", manoj.getString("doj"));

        tapItem(list, 2);
        settle();
        page.findViewById(R.id.delete_button).performClick();
        confirm();
        waitForSnackbar(page, "Success! driver deleted");
        assertNull(server.find("drivers", "name", "Ravi T"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** J30: vehicles are assigned; a working driver is relieved and a relieved one rejoins. */
    @Test
    public void driversAssignRelieveRejoin() throws Exception {
        openDrivers();
        // Saved unchanged, the assign form keeps the driver's vehicle.
        tapItem(list, 0);
        settle();
        page.findViewById(R.id.assign_button).performClick();
        saveAndReload("Success! operation completed");
        // Saving the assign form without touching it must keep the existing single vehicle.
        assertEquals("[101]", server.find("drivers", "id", 41).getJSONArray("vehicles").toString());

        tapItem(list, 0);
        settle();
        page.findViewById(R.id.assign_button).performClick();
        page.findViewById(R.id.vehicle_input).performClick();
        // Row 2 of the picker is added to the already-selected vehicle, which gives two ids in the
        // stored array.
        tapItem(page.findViewById(R.id.recycler_vehicles), 2);
        page.findViewById(R.id.button_confirm).performClick();
        saveAndReload("Success! operation completed");
        assertEquals("[101,103]", server.find("drivers", "id", 41).getJSONArray("vehicles").toString());

        tapItem(list, 0);
        settle();
        page.findViewById(R.id.relieve_button).performClick();
        confirm();
        // A relieving date in month index 1 is stored as the leaving date in month 02.
        pickDate(R.id.date_input, 2025, 1, 10);
        saveAndReload("Success! operation completed");
        assertEquals("2025-02-10", server.find("drivers", "id", 41).getString("dol"));

        tapItem(list, 1);
        settle();
        // A driver who has already left is offered Rejoin on the same button.
        assertEquals("Rejoin", ((TextView) page.findViewById(R.id.relieve_button)).getText().toString());
        page.findViewById(R.id.relieve_button).performClick();
        confirm();
        pickDate(R.id.date_input, 2023, 11, 1);
        // The rejoin date must not be earlier than the driver's leaving date shown in row 1. An
        // earlier date is refused and the form stays open.
        save("The date can't be before 31/01/2024.");
        pickDate(R.id.date_input, 2024, 5, 1);
        save("Success! operation completed");
        JSONObject sunil = server.find("drivers", "id", 42);
        // Rejoining clears the leaving date and replaces the joining date with the date that was
        // picked.
        assertTrue(sunil.isNull("dol"));
        assertEquals("2024-06-01", sunil.getString("doj"));
    }

    /** A delete the server refuses leaves the driver in the list. */
    @Test
    public void refusedDeleteKeepsTheDriver() throws Exception {
        openDrivers();
        // Removing the record on the server makes the delete fail, while the app still shows the
        // driver.
        server.remove("drivers", "id", 42);
        tapItem(list, 1);
        settle();
        page.findViewById(R.id.delete_button).performClick();
        confirm();
        waitForSnackbar(page, "No such record.");
        // After the refused delete, both drivers are still listed and the second one is unchanged.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Sunil P", rowText(list, 1, R.id.value));
    }
}

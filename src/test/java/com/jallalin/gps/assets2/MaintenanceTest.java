/*
 * Robolectric tests of the maintenance tab: listing schedules, adding one for several assets with
 * a task and a unit, editing, picking dates and deleting. A refused delete is also tested. The
 * page and list fields are set at the start of each test. first() gives the adapter's row 0, so a
 * wait can detect a reload after a save. Stored interval, threshold and last values are checked on
 * the fake server, where km figures are kept times 1000.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import app.adapter.RowAdapter;

public class MaintenanceTest extends TabsTest {
    private View page;
    private RecyclerView list;

    private EditText field(int id) {
        return page.findViewById(id);
    }

    /**
     * Row 0 is captured before a save. waitForReload then compares it with the rows after the save
     * to tell a rebuilt list from the old one.
     */
    private Object first() {
        return ((RowAdapter) list.getAdapter()).getRow(0);
    }

    private void save(String snackbar) throws Exception {
        page.findViewById(R.id.saveTaskButton).performClick();
        waitForSnackbar(page, snackbar);
        settle();
    }

    /** J29: schedules are listed, added for two assets with a task picked, edited and deleted. */
    @Test
    public void maintenanceListAddEditDelete() throws Exception {
        page = openTab("MAINTENANCE").requireView();
        list = page.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("KL-07 AB 1234", rowText(list, 0, R.id.first_label_text));
        assertEquals("Oil change", rowText(list, 0, R.id.second_label_text));
        assertEquals("Completed", rowText(list, 0, R.id.summary_text));
        assertEquals("125000", rowText(list, 0, R.id.extra_text));
        assertEquals("Expired", rowText(list, 1, R.id.summary_text));

        page.findViewById(R.id.addButton).performClick();
        settle();
        page.findViewById(R.id.assetsField).performClick();
        RecyclerView vehicles = page.findViewById(R.id.recycler_vehicles);
        tapItem(vehicles, 1);
        tapItem(vehicles, 2);
        page.findViewById(R.id.button_confirm).performClick();
        // Each chosen registration is followed by a space. Picker rows 1 and 2 give two assets.
        assertEquals("KL-07 CD 5678 KL-39 EF 9012 ", field(R.id.assetsField).getText().toString());
        // The task field is clicked again until its selection panel appears, because the task list
        // loads asynchronously.
        waitFor(() -> {
            page.findViewById(R.id.task).performClick();
            return page.findViewById(R.id.selection_panel).getVisibility() == View.VISIBLE;
        });
        tapItem(page.findViewById(R.id.list), 1);
        assertEquals("Tyre rotation", field(R.id.task).getText().toString());
        page.findViewById(R.id.unit).performClick();
        // Item 1 of the unit dialog is Km, as the check below shows.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        field(R.id.interval).setText("5000");
        field(R.id.threshold).setText("6000");
        field(R.id.last).setText("100");
        save("Please correct the marked fields.");
        // A threshold of 6000 is not below the interval of 5000, so the save is refused and
        // nothing is stored.
        assertEquals("Must be less than the interval", field(R.id.threshold).getError().toString());
        field(R.id.threshold).setText("500");
        save("Success! operation completed");
        // One save creates a schedule for each of the two assets, so the list grows from 2 to 4.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        JSONObject car = server.find("asset_mts", "aid", 103);
        assertEquals(2, car.getInt("task"));
        // The km values are stored times 1000: interval 5000 becomes 5000000, and threshold 500
        // becomes 500000.
        assertEquals(5000000, car.getLong("interval"));
        assertEquals(500000, car.getLong("threshold"));
        // The next task may be based on the same unit.
        page.findViewById(R.id.addButton).performClick();
        page.findViewById(R.id.unit).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The unit chosen in the last form is offered again for the next task.
        assertEquals("Km", field(R.id.unit).getText().toString());
        // Back leaves the new form without saving it.
        host.getOnBackPressedDispatcher().onBackPressed();
        settle();

        tapItem(list, 0);
        settle();
        assertEquals("10000", field(R.id.interval).getText().toString());
        field(R.id.interval).setText("20000");
        Object before = first();
        save("Success! operation completed");
        // The edited interval of 20000 km is stored as 20000000.
        assertEquals(20000000, server.find("asset_mts", "id", 51).getLong("interval"));

        waitForReload(this::first, before);
        // A date-based row takes its last date from the picker; a cancelled delete keeps the edit.
        tapItem(list, 1);
        settle();
        field(R.id.last).performClick();
        // For this date-based row, the last value comes from the date picker, using a zero-based
        // month.
        pickDate(2024, 2, 1);
        page.findViewById(R.id.deleteButton).performClick();
        // Choosing No in the delete dialog must keep the unsaved date, so the save below stores
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        before = first();
        save("Success! operation completed");
        Calendar day = Calendar.getInstance();
        day.set(2024, 2, 1, 0, 0, 0);
        // Calendar.set leaves the milliseconds from getInstance, so both sides are cut to whole
        // seconds before they are compared.
        assertEquals(day.getTimeInMillis() / 1000, server.find("asset_mts", "id", 52).getLong("last") / 1000);

        waitForReload(this::first, before);
        tapItem(list, 1);
        settle();
        page.findViewById(R.id.deleteButton).performClick();
        confirm();
        waitForSnackbar(page, "Success! task deleted");
        assertNull(server.find("asset_mts", "id", 52));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** A delete the server refuses leaves the schedule in the list. */
    @Test
    public void refusedDeleteKeepsTheSchedule() throws Exception {
        page = openTab("MAINTENANCE").requireView();
        list = page.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Removing the schedule on the server makes the app's delete fail, while the row is still
        // listed.
        server.remove("asset_mts", "id", 52);
        tapItem(list, 1);
        settle();
        page.findViewById(R.id.deleteButton).performClick();
        confirm();
        waitForSnackbar(page, "No such schedule.");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("KL-07 CD 5678", rowText(list, 1, R.id.first_label_text));
        // The form is back to editing, so a save asks the server to edit the schedule.
        save("No such schedule.");
    }
}

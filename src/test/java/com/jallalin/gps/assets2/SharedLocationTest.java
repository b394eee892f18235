/*
 * Drives the shared-location tab and the ShareLocationActivity its share button starts. The list
 * test pages through two tabs in one RecyclerView whose adapter fills in as pages come from the
 * test server, so each check first waits until the rows it needs are laid out. It then opens one
 * share's link and stops that share. The share tests make a link through the validity date and
 * time pickers and read the result from the dialog, the intent sent and the server's record; one
 * more reads a picked hour back into the pickers.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.ShareLocationActivity;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.ScheduleAdapter;

/**
 * Inherits sign-in with the customer's assets before each test and the tab helpers from TabsTest.
 */
public class SharedLocationTest extends TabsTest {
    /** Picks the day, then the time, in the end-time pickers the field opens. */
    private static void pickEndTime(ShareLocationActivity share, int year, int month, int day, int hour, int minute) {
        // month is zero-based, as with Calendar: shareCreatesALink passes 4 and the field then
        // shows 05.
        share.findViewById(R.id.shareEndTime).performClick();
        // The date picker answers first; the time picker is only reached after it.
        pickDate(year, month, day);
        pickTime(hour, minute);
    }

    /** J26: both tabs page through, a link opens and is deleted. */
    @Test
    public void sharesPageThroughOpenAndDelete() throws Exception {
        RecyclerView list = openTab("SHARE LOCATION").requireView().findViewById(R.id.list);
        // A page is added to the list before the list is told: wait until the third row shows and
        // every page asked for has come, as a page that comes after the switch counts for the tab.
        waitFor(() -> list.getAdapter() != null && laidOut(list).getLayoutManager().findViewByPosition(2) != null
                && backgroundIdle());
        // With every page in, the row count below is final.
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 0 and row 2 come from the first tab's shares on the server.
        assertEquals("KL-39 EF 9012", rowText(list, 0, R.id.scheduleTitle));
        assertEquals("binu@client.example", rowText(list, 2, R.id.textNote));

        // switch_second shows the other tab in the same list.
        tabs.requireView().findViewById(R.id.switch_second).performClick();
        // The list is emptied while the other tab's first page comes.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && ((ScheduleAdapter) list.getAdapter()).getItem(0).type == 2 && laidOut(list).getLayoutManager().findViewByPosition(2) != null);
        // The wait before this asks for item 0 to have type 2, so rows left from the first tab
        // can't satisfy it.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("PENDING", rowText(list, 0, R.id.scheduleStatus));
        assertEquals("ONGOING", rowText(list, 1, R.id.scheduleStatus));
        assertEquals("EXPIRED", rowText(list, 2, R.id.scheduleStatus));

        // Tapping a row opens a choice dialog: item 0 opens the link, item 1 stops the share; row
        // 1 is the ONGOING share.
        tapItem(list, 1);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent view = Shadows.shadowOf(host).getNextStartedActivity();
        // The view intent carries the share's link, ending in its id.
        assertEquals("https://gps.tracker.example/shared/location/a1b2c3d4e5f60002/", view.getDataString());

        tapItem(list, 1);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitForSnackbar(list, "Success! stopped shared location");
        // The server no longer holds a share with that id.
        assertNull(server.find("shared_locations", "id", "a1b2c3d4e5f60002"));
        // The stopped row is removed in place, so the EXPIRED share moves up to row 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("EXPIRED", rowText(list, 1, R.id.scheduleStatus));
    }

    /** A tab with no shares loads once: tapping it again asks the server for nothing. */
    @Test
    public void anEmptyTabLoadsOnce() throws Exception {
        // This account has no shares, so its tabs load empty.
        signIn("ravi@solo.example", "solo1234");
        android.view.View page = openTab("SHARE LOCATION").requireView();
        waitFor(() -> ((RecyclerView) page.findViewById(R.id.list)).getAdapter() != null && !busy());
        // Requests are counted only after the first load has ended, so any request made by the tap
        // below would raise the count.
        int requests = server.requests.size();
        // The first tab is the one already loaded empty.
        page.findViewById(R.id.switch_first).performClick();
        waitFor(() -> !busy());
        assertEquals(requests, server.requests.size());
    }

    /** J26: Share makes a tracking link for the picked asset and the dialog shows it. */
    @Test
    public void shareCreatesALink() throws Exception {
        openTab("SHARE LOCATION").requireView().findViewById(R.id.share).performClick();
        // next returns the ShareLocationActivity the share button started from the host.
        ShareLocationActivity share = next(host, ShareLocationActivity.class);
        // shareShare opens the asset list; after row 1 is tapped the button shows that asset's
        // plate.
        share.findViewById(R.id.shareShare).performClick();
        tapItem(share.findViewById(R.id.recycler_vehicles), 1);
        assertEquals("KL-07 CD 5678", ((TextView) share.findViewById(R.id.shareShare)).getText().toString());
        share.findViewById(R.id.shareValidity).performClick();

        share.findViewById(R.id.shareDo).performClick();
        // With validity chosen, a share with no end date is refused.
        waitForSnackbar(share.findViewById(R.id.shareDo), "Provide a valid through date");

        Calendar next = Calendar.getInstance();
        // Next year keeps the end time in the future whenever the test runs.
        next.add(Calendar.YEAR, 1);
        pickEndTime(share, next.get(Calendar.YEAR), 4, 20, 12, 30);
        String shown = ((EditText) share.findViewById(R.id.shareEndTime)).getText().toString();
        // 12 and 30 show as 12:30 PM; seconds are not picked, so 00 to 09 is accepted.
        assertTrue(shown, shown.matches("20/05/" + next.get(Calendar.YEAR) + " 12:30:0\\d PM"));
        ((EditText) share.findViewById(R.id.shareEmail)).setText("ops2@client.example");
        share.findViewById(R.id.shareDo).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        String message = dialogMessage();
        // The newest share is the last one in the server's list, and its id builds the expected
        // link.
        JSONObject link = server.list("shared_locations").getJSONObject(server.list("shared_locations").length() - 1);
        assertEquals("Link to track 'KL-07 CD 5678':\nhttps://tracking.example/shared/location/" + link.getString("id") + "/", message);
        Calendar end = Calendar.getInstance();
        // The validity is stored in epoch milliseconds and read back in local time.
        end.setTimeInMillis(link.getLong("validity"));
        assertEquals(20, end.get(Calendar.DAY_OF_MONTH));
        // Hour 12 in 24-hour form matches the 12:30 PM shown.
        assertEquals(12, end.get(Calendar.HOUR_OF_DAY));
        assertEquals("ops2@client.example", link.getJSONObject("recipient").getString("email"));

        // The positive button passes the link on in an ACTION_SEND intent.
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent send = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link.getString("id") + "/"));
    }

    /** A time picked at 12 pm or 12 am reopens the pickers on that day and hour. */
    @Test
    public void noonAndMidnightReadBack() throws Exception {
        openTab("SHARE LOCATION").requireView().findViewById(R.id.share).performClick();
        ShareLocationActivity share = next(host, ShareLocationActivity.class);
        share.findViewById(R.id.shareValidity).performClick();
        // 12 is noon and 0 is midnight in 24-hour form, the two hours a 12-hour display both shows
        // as 12.
        for (int hour : new int[] {12, 0}) {
            // Day 31 is the last day a month can have, so a day moved during read-back fails the
            // check below.
            pickEndTime(share, 2031, 0, 31, hour, 5);
            // Opening the field again shows the pickers filled from its text.
            share.findViewById(R.id.shareEndTime).performClick();
            assertEquals(31, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
            // Accepting the date picker opens the time picker, whose hour is then checked.
            confirm();
            assertEquals(hour, Shadows.shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
            // Dismissing the time picker leaves no dialog open for the next pass of the loop.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}

/*
 * Drives the alert report screen against the stub server. liveReport signs in, hosts the
 * AlertReportConfig fragment in a plain activity and waits until live paging has stopped. The
 * tests then check live mode's rows and row taps, manual mode's asset and type filters, and the
 * rules for a manual date range before switching back to live mode.
 */
package com.jallalin.gps.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

import app.assets.AlertReportConfig;

public class AlertReportTest extends AlertsTest {
    /** The descriptions the list shows, row by row. */
    private static List<String> rows(RecyclerView list) {
        // Settling first binds rows added by a fetch that has just finished.
        settle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only rows with a view can be read, so every row must fit in the laid-out list.
            View row = list.getLayoutManager().findViewByPosition(i);
            texts.add(((TextView) row.findViewById(R.id.description)).getText().toString());
        }
        return texts;
    }

    private AppCompatActivity liveReport() throws Exception {
        signInWithAssets();
        AppCompatActivity activity = host(new AlertReportConfig());
        RecyclerView list = activity.findViewById(R.id.list);
        // Two events today, two in the week before, one in the week before that; then two empty weeks end the paging.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
                && server.requests.stream().filter(r -> r.contains("/json/alerts/history/")).count() == 5);
        // Waiting on both the row count and the request count shows that paging has stopped, not
        // merely that five rows arrived partway through.
        return activity;
    }

    /** Picks the day at 09:15 in the two dialogs the calendar button opens; returns the time the screen shows. */
    private static String pick(AppCompatActivity activity, int calendar, int shown, Calendar day) {
        // The date dialog opens first and the time dialog after it, so pickDate must run before
        // pickTime.
        activity.findViewById(calendar).performClick();
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pickTime(9, 15);
        return ((TextView) activity.findViewById(shown)).getText().toString();
    }

    @Test
    public void liveModePagesBackInTimeAndARowOpensItsPlace() throws Exception {
        AppCompatActivity activity = liveReport();
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> texts = rows(list);
        // Rows follow the pages in order, newest page first.
        assertEquals("KL-07 AB 1234 over-speeding at 92.5km/h", texts.get(0));
        assertEquals("KL-07 CD 5678 entered into geofence Depot", texts.get(1));
        assertEquals("KL-07 AB 1234 ignition turned OFF", texts.get(2));
        assertEquals("KL-07 AB 1234 oil change was due before 2km", texts.get(3));
        assertEquals("KL-07 CD 5678 ignition turned ON", texts.get(4));

        // The geofence row carries coordinates, so tapping it starts a maps view of that place.
        tapItem(list, 1);
        Intent place = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.google.com/maps/place/12.9352,77.6245", place.getDataString());
        // A maintenance alert has no place.
        tapItem(list, 3);
        // getNextStartedActivity already removed the place intent above, so null here means the
        // second tap started nothing.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void manualModeRefusesNoAssetsAndFiltersByAssetAndType() throws Exception {
        AppCompatActivity activity = liveReport();
        // Choosing the live-mode item switches to manual mode, which shows the history options.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menuLiveMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyOptions).getVisibility());

        // No asset chosen: refused.
        activity.findViewById(R.id.clearButton).performClick();
        activity.findViewById(R.id.button_confirm).performClick();
        activity.findViewById(R.id.refreshBtn).performClick();
        assertEquals("Please select at least one asset", dialogMessage());

        activity.findViewById(R.id.clearButton).performClick();
        RecyclerView vehicles = activity.findViewById(R.id.recycler_vehicles);
        tapItem(vehicles, 0);
        tapItem(vehicles, 1);
        activity.findViewById(R.id.button_confirm).performClick();
        activity.findViewById(R.id.btnFilter).performClick();
        RecyclerView types = activity.findViewById(R.id.selection_panel).findViewById(R.id.list);
        int fenceIn = -1;
        // Each type row is bound by hand on a fresh holder, because rows off screen have no view;
        // the loop finds the position labelled Geofence In.
        for (int i = 0; i < types.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = types.getAdapter().createViewHolder(types, 0);
            types.getAdapter().bindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.date_item_text)).getText().toString().equals("Geofence In")) {
                fenceIn = i;
            }
        }
        // If no label matched, fenceIn stays -1 and the tap fails with no row to touch.
        tapItem(types, fenceIn);
        activity.findViewById(R.id.delete).performClick();

        // Counting requests from here ties the awaited list to the filtered fetch rather than the
        // earlier live ones.
        int before = server.requests.size();
        activity.findViewById(R.id.refreshBtn).performClick();
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> server.requests.size() > before && list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Of the two chosen vehicles' alerts, only the geofence-in one remains.
        assertEquals("KL-07 CD 5678 entered into geofence Depot", rows(list).get(0));
        tapItem(list, 0);
        assertEquals("https://www.google.com/maps/place/12.9352,77.6245", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void manualRangeMustBeSetInOrderAndInThePastAndLiveModeComesBack() throws Exception {
        AppCompatActivity activity = liveReport();
        // The screen's own menu keeps the item's check mark between choices.
        Menu menu = optionsMenu(activity);
        // Choosing the item on the held menu switches to manual mode, and the menu keeps its
        // checked state for the next choice.
        menu.performIdentifierAction(R.id.menuLiveMode, 0);
        Calendar now = Calendar.getInstance();
        // This request count must not grow while both ranges are refused.
        int requests = server.requests.size();

        // FROM a day after TO.
        now.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy 09:15").format(now.getTime()), pick(activity, R.id.calendarFrom, R.id.fromDate, now));
        activity.findViewById(R.id.refreshBtn).performClick();
        assertEquals("TO date-time should be greater than FROM", dialogMessage());

        // Both in the future.
        now.add(Calendar.DAY_OF_MONTH, 1);
        // TO is now the day after FROM, so the order check passes and only the future check fails.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy 09:15").format(now.getTime()), pick(activity, R.id.calendarTo, R.id.toDate, now));
        activity.findViewById(R.id.refreshBtn).performClick();
        assertEquals("FROM and TO date-time should be less than the current date-time", dialogMessage());
        settle();
        assertEquals(requests, server.requests.size());

        // Chosen again, the item goes back to live mode, which fetches the recent alerts again.
        RecyclerView list = activity.findViewById(R.id.list);
        // Comparing adapters, not counts, shows that live mode fetched again instead of keeping
        // the old list.
        RecyclerView.Adapter<?> before = list.getAdapter();
        menu.performIdentifierAction(R.id.menuLiveMode, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.historyOptions).getVisibility());
        // Five rows again: live mode repeats the full paging back from today.
        waitFor(() -> list.getAdapter() != before && list.getAdapter().getItemCount() == 5);
    }
}

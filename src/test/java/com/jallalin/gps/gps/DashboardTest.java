/*
 * Tests the GPS dashboard and the drawer's stack of screens. The dashboard's pie, distance,
 * working-time and alert texts are compared with the numbers the server returns for the same day.
 * The test builds that day in the GMT+5:30 zone, and getReport and getAlertCount are called with
 * the same arguments the charts use. slices maps each pie entry's status code to its count, and
 * sum adds one field of each asset's first report row. Pull-to-refresh and pie taps are driven
 * through the chart's and layout's own listeners.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.GpsMainActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import app.assets.AssetListFragment;
import app.assets.DashboardFragment;
import app.core.JallalinApi;
import app.core.TrackerConstants;

public class DashboardTest extends AssetsTest {
    /** Status code -> count, as the pie's slices show them. */
    private static Map<Integer, Integer> slices(PieChart pie) {
        Map<Integer, Integer> slices = new HashMap<>();
        ChartData<?> data = pie.getData();
        for (int i = 0; i < data.getDataSetByIndex(0).getEntryCount(); i++) {
            PieEntry entry = (PieEntry) data.getDataSetByIndex(0).getEntryForIndex(i);
            slices.put((Integer) entry.getData(), (int) entry.getValue());
        }
        return slices;
    }

    /** The sum over Asha's reporting assets of one field of the day's first report row. */
    private static double sum(JSONObject report, String field) {
        double sum = 0;
        for (Iterator<String> ids = report.optJSONObject("data").keys(); ids.hasNext(); ) {
            sum += report.optJSONObject("data").optJSONArray(ids.next()).optJSONObject(0).optDouble(field);
        }
        return sum;
    }

    /** Each screen of the drawer is added over the last: it hides it and takes the taps meant for it. */
    @Test
    public void eachScreenCoversTheOneBeneath() throws Exception {
        GpsMainActivity main = open(Robolectric.buildActivity(GpsMainActivity.class)).get();
        // All screens are chosen in turn on one activity, so each is checked while it sits over
        // the previous one.
        int[] screens = {R.id.navDashboard, R.id.navListAssets, R.id.navNotifications, R.id.navAlertReports, R.id.navPath,
                R.id.navGeofenceEditor, R.id.assetTabsDrawer, R.id.navSettings, R.id.nav_billing, R.id.nav_help};
        for (int screen : screens) {
            choose(main, screen);
            View top = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
            // Alpha 0xFF means the background is opaque. Clickable means taps stop at the top
            // view. The cast expects a ColorDrawable background.
            assertEquals(0xFF, ((android.graphics.drawable.ColorDrawable) top.getBackground()).getAlpha());
            assertTrue(top.isClickable());
        }
    }

    @Test
    public void aDistanceBlockThatFailedLoadsOnTheNextTap() throws Exception {
        // Only the distance block is switched on here.
        settings().edit().putBoolean("dash_dis_chart", true).commit();
        View root = show(new DashboardFragment()).getView(), more = root.findViewById(R.id.dis_view);
        TextView distance = root.findViewById(R.id.dis_text);
        waitFor(() -> distance.getText().length() > 0);
        // The sessions are copied and then cleared, so the first tap's request fails. They are
        // restored before the second tap, which succeeds.
        Map<String, JSONObject> sessions = new HashMap<>(server.sessions);
        server.sessions.clear();
        more.performClick();
        // Waiting on visibility marks the end of each tap's load.
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        server.sessions.putAll(sessions);
        more.performClick();
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        // The six days before today, as the failed tap asked for.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
        day.add(Calendar.DATE, -6);
        day.set(Calendar.HOUR_OF_DAY, 0);
        assertTrue(distance.getText().toString(), distance.getText().toString().contains(" from " + JallalinApi.formatDate(day.getTimeInMillis()) + " to "));
    }

    @Test
    public void pieChartsAndPullToRefreshShowTheServersNumbers() throws Exception {
        // All three blocks are switched on so each one loads and can be compared.
        settings().edit().putBoolean("dash_dis_chart", true).putBoolean("dash_wh_chart", true)
                .putBoolean("dash_alerts_chart", true).commit();
        // The GPS module opens on its dashboard.
        GpsMainActivity main = open(Robolectric.buildActivity(GpsMainActivity.class)).get();
        DashboardFragment dashboard = (DashboardFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View root = dashboard.getView();
        PieChart pie = root.findViewById(R.id.pie_chart);
        TextView distance = root.findViewById(R.id.dis_text);
        TextView working = root.findViewById(R.id.watch_text);
        TextView alerts = root.findViewById(R.id.alerts_text);
        waitFor(() -> pie.getData() != null && distance.getText().length() > 0 && working.getText().length() > 0
                && alerts.getText().length() > 0);
        // Seven assets in all. Statuses 1 to 4 have one asset each and status 5 has two.
        assertEquals("7", ((TextView) root.findViewById(R.id.count_text)).getText().toString());
        assertEquals(Map.of(1, 1, 2, 1, 3, 1, 4, 1, 5, 2), slices(pie));
        // The tags of the assets are the key.
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.key_list)).getAdapter().getItemCount());

        // Today's report and alert counts, asked for as the charts ask for them.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
        // Midnight today in the same zone. Both bounds are in seconds, as the report calls take
        // them.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long from = day.getTimeInMillis() / 1000, to = System.currentTimeMillis() / 1000;
        int[] ids = {101, 102, 103, 104, 105};
        // The sum is in metres and the text shows rounded kilometres: 12,600 m gives
        // Math.round(12.6) = 13, so the text starts "Total 13 Km from ".
        double metres = sum(JallalinApi.getReport(app, ids, 1, 0, from, to, 0, 0, 0, 0, false), "dis");
        // The duration sum is cast to long and formatted with formatDuration, the same call the
        // working-time text is compared against.
        double millis = sum(JallalinApi.getReport(app, ids, 6, 1, from, to, 0, 0, 0, 0, false), "duration");
        assertTrue(distance.getText().toString(), distance.getText().toString().startsWith("Total " + Math.round(metres / 1000) + " Km from "));
        assertTrue(working.getText().toString().startsWith("Total " + JallalinApi.formatDuration((long) millis) + " from "));
        // Alert counts of all assets are merged by event label, so rows from several assets with
        // the same type add up under one label.
        Map<String, Integer> expected = new HashMap<>(), shown = new HashMap<>();
        JSONObject counts = JallalinApi.getAlertCount(app, ids, from, to).getJSONObject("data");
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
            JSONArray rows = counts.getJSONArray(it.next());
            for (int i = 0; i < rows.length(); i++) {
                expected.merge(TrackerConstants.eventLabels.get(rows.getJSONObject(i).getLong("type")), rows.getJSONObject(i).getInt("count"), Integer::sum);
            }
        }
        ChartData<?> alertData = ((BarChart) root.findViewById(R.id.alerts_chart)).getData();
        for (int i = 0; i < alertData.getDataSetCount(); i++) {
            // Each bar data set is one label, and the Y of its first entry is that label's count.
            shown.put(alertData.getDataSetByIndex(i).getLabel(), (int) alertData.getDataSetByIndex(i).getEntryForIndex(0).getY());
        }
        assertEquals(expected, shown);

        // Pulling down syncs again: asset 102 has started moving.
        serverAsset(102).put("status", 4);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(root.findViewById(R.id.swiperefresh), "mListener")).onRefresh();
        // Asset 102 moves from status 2 to 4, so slice 4 grows to 2 and slice 2 disappears.
        waitFor(() -> slices(pie).get(4) == 2);
        assertEquals(null, slices(pie).get(2));

        // A slice opens the list of the assets in its status.
        int offline = 0;
        while ((Integer) ((PieEntry) pie.getData().getDataSetByIndex(0).getEntryForIndex(offline)).getData() != 5) {
            offline++;
        }
        // With callListener true, highlighting fires the chart's selection listener as a tap
        // would.
        pie.highlightValue(new Highlight(offline, 0, 0), true);
        // The list is added over the dashboard, so two fragments are present.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        AssetListFragment list = (AssetListFragment) main.getSupportFragmentManager().getFragments().get(1);
        // Two assets have status 5.
        assertEquals(2, ((RecyclerView) list.getView().findViewById(R.id.assets_device_list)).getAdapter().getItemCount());
        // The top of fragmentStack is the drawer id of the list screen.
        assertEquals(R.id.navListAssets, main.fragmentStack.peek());
    }
}

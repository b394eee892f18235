/*
 * Drives the battery details screen under Robolectric. Each test signs in, opens the battery list,
 * taps a row and waits until the details screen has filled from two loads: the battery status and
 * its history. The helpers read the shown text and chart data back, press command buttons and
 * return the dialog that answers them, and fake a pull-to-refresh. The refresh test holds the
 * shared TrackerState instance locked so it can look at the screen between the two loads.
 */
package com.jallalin.gps.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BatteryDetailsActivity;
import com.jallalin.gps.bms.activities.BmsMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.core.TrackerState;

public class BatteryDetailsTest extends AppTest {
    private BmsMainActivity main;
    private BatteryDetailsActivity details;

    @Before
    public void freshState() throws Exception {
        // TrackerState is a shared singleton, so it is reset before each test to keep one test's
        // loaded batteries out of the next.
        TrackerState.reset();
        // Signing in before the list screen is built gives its battery load a session; without one
        // the list shows a load failure, as BmsModuleTest checks.
        signIn("asha@menon.example", "fleet123");
        main = Robolectric.buildActivity(BmsMainActivity.class).setup().get();
    }

    /** Taps the battery in the list and waits until its details and history are shown. */
    private void open(int position) throws Exception {
        RecyclerView list = main.findViewById(R.id.battery_list);
        // The adapter is set only once the battery load ends, so a tap before then would find no
        // rows.
        waitFor(() -> list.getAdapter() != null);
        tapItem(list, position);
        details = next(main, BatteryDetailsActivity.class);
        // Both loads must have landed: a non-empty voltage means the status arrived, and a history
        // chart with data means the history did.
        waitFor(() -> !text(R.id.voltage_text).isEmpty() && chart(R.id.history_chart) != null);
    }

    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private ChartData<?> chart(int id) {
        return ((Chart) details.findViewById(id)).getData();
    }

    /**
     * Reads the y value of one point: set picks the data set and index picks the point within it.
     */
    private static float y(ChartData<?> data, int set, int index) {
        return data.getDataSetByIndex(set).getEntryForIndex(index).getY();
    }

    private String command(int button) throws Exception {
        details.findViewById(button).performClick();
        // Waits until the latest dialog is an androidx AlertDialog, the kind that reports a
        // command's outcome, then returns its message.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        return dialogMessage();
    }

    @Test
    public void readingsAndChartsComeFromTheServer() throws Exception {
        open(0);
        assertEquals("13.235 V", text(R.id.voltage_text));
        assertEquals("12.0 A", text(R.id.charging_current_text));
        assertEquals("-- A", text(R.id.discharging_current_text));
        assertEquals("98.0 Ah", text(R.id.total_capacity_text));
        // 62.72 Ah is 64% of the 98.0 Ah total, which matches the state of charge checked below.
        assertEquals("62.72 Ah", text(R.id.charge_capacity_text));
        assertEquals("64%", text(R.id.soc_text));
        assertEquals("41", text(R.id.cycle_text));
        assertEquals("900.8 Wh", text(R.id.energy_text));
        assertEquals("25.0 Km", text(R.id.range_text));

        ChartData<?> cells = chart(R.id.cell_voltage_chart);
        // Four points, one for each cell.
        assertEquals(4, cells.getEntryCount());
        assertEquals(3.312f, y(cells, 0, 0), 1e-6);
        assertEquals(31.5f, y(chart(R.id.temperature_chart), 0, 0), 1e-6);

        // Charging and discharging current, then voltage; the third point discharges at 4 A.
        ChartData<?> history = chart(R.id.history_chart);
        // Three data sets of four points each give 3 × 4 = 12 entries.
        assertEquals(12, history.getEntryCount());
        assertEquals(0f, y(history, 0, 2), 0);
        assertEquals(4.0f, y(history, 1, 2), 1e-6);
        assertEquals(13.235f, y(history, 2, 3), 1e-6);
        // 13105 mV x 9000 mA = 118 W; then SOC.
        ChartData<?> power = chart(R.id.history_power_chart);
        assertEquals(0.118f, y(power, 0, 0), 1e-6);
        assertEquals(64f, y(power, 2, 3), 0);
    }

    @Test
    public void turnOffSendsTheCommandAndShowsTheResult() throws Exception {
        open(0);
        assertEquals("EV Pack 1 turned off", command(R.id.turn_off_button));
        // The command reaches the server: the stored battery's output flag is false afterwards.
        assertFalse(server.find("batteries", "id", 301).getBoolean("output"));
    }

    @Test
    public void anOfflineBatteryShowsTheServersError() throws Exception {
        open(3);
        assertEquals("Battery is offline, try again later", command(R.id.turn_on_button));
        // The server refuses the offline battery, so its stored output stays false and the dialog
        // shows the server's message unchanged.
        assertFalse(server.find("batteries", "id", 304).getBoolean("output"));
    }

    @Test
    public void pullToRefreshStopsOnlyWhenBothLoadsEnd() throws Exception {
        open(0);
        JSONObject battery = server.find("batteries", "id", 301);
        battery.getJSONObject("bmsd").put("soc", 66);
        // The server data changes behind the screen so the refresh has something new to show: an
        // SOC of 66 and a fifth history row.
        battery.getJSONArray("history").put(new JSONArray("[10, 13300, 12500, 66]"));
        SwipeRefreshLayout refresh = details.findViewById(R.id.refresh_layout);

        // The battery status waits for the store, so the history arrives first.
        synchronized (TrackerState.getInstance()) {
            pull(refresh);
            // A fifth point in each of the three sets gives 3 × 5 = 15, which proves the history
            // reload ended while the status load is still held back by the lock.
            waitFor(() -> chart(R.id.history_chart).getEntryCount() == 15);
            assertTrue(refresh.isRefreshing());
            assertEquals("64%", text(R.id.soc_text));
        }
        // Leaving the synchronized block lets the status load finish; only then does the spinner
        // stop and the SOC read 66%.
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("66%", text(R.id.soc_text));
    }

    /** Drags down from the top of the screen as a finger does. */
    private static void pull(SwipeRefreshLayout view) throws Exception {
        long now = SystemClock.uptimeMillis();
        // The touch starts near the top edge, at y = 10, so the drag begins at the top of the
        // layout.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Twenty moves of 50 px each carry the finger down to y = 1000, far enough for the layout
        // to start refreshing, as the assertion below checks.
        for (int y = 50; y <= 1000; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        // On a device the listener is told when the spinner's animation ends, which Robolectric
        // doesn't draw.
        assertTrue(view.isRefreshing());
        // mListener is a private field of SwipeRefreshLayout. Reading it by reflection and calling
        // onRefresh directly does what the end of the animation would do. If the library renames
        // the field, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }
}

/*
 * Lists the customer's batteries. onCreateView builds the list and starts a background sync,
 * loadBatteries runs that sync off the main thread and posts the status code back, and
 * showBatteries fills a summary line and one row per battery from the shared TrackerState.
 * shownIds records which battery id sits at each row, so a tap can turn a row position back into
 * its battery and pass it to the details screen.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TextPairAdapter;
import app.core.AppUtils;
import app.core.TrackerState;
import app.data.InfoRow;
import app.listener.RecyclerItemClickListener;

import battery.Battery;
import battery.BatteryApi;
import battery.BatteryStats;

import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BatteryDetailsActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * The BMS module's start screen: the batteries BatteryApi.syncBatteries loads, with how many are
 * charging, discharging and idle. A tap opens the battery's details.
 */
public class BatteryHistoryFragment extends Fragment {
    private Context context;
    private TextView summaryText;
    private RecyclerView batteryList;
    /**
     * The ids of the rows shown, in order.
     */
    private final ArrayList<Integer> shownIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_battery_history, container, false);
        // requireActivity throws if the fragment is not attached; the activity serves as context
        // for the layout manager, the adapter and the intents.
        context = requireActivity();

        summaryText = view.findViewById(R.id.battery_summary);
        batteryList = view.findViewById(R.id.battery_list);
        batteryList.setLayoutManager(new LinearLayoutManager(context));
        batteryList.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openBattery(position);
            }

            // A long press does nothing on this screen.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // syncBatteries blocks, so it runs off the main thread.
        Executors.newSingleThreadExecutor().execute(this::loadBatteries);
        return view;
    }

    private void loadBatteries() {
        int status = BatteryApi.syncBatteries(context);

        // Views may only be touched on the main thread, so the result is handed to a Handler on
        // the main looper.
        new Handler(Looper.getMainLooper()).post(() -> showBatteries(status));
    }

    /**
     * Lists every battery of the latest sync that has a Battery record.
     */
    private void showBatteries(int status) {
        // Any status other than 200 leaves the list as it was and only replaces the summary text.
        if (status != 200) {
            summaryText.setText("Failed to get batteries");
            return;
        }

        TrackerState state = TrackerState.getInstance();
        // The cast expects the sync to have stored a BatteryStats as the state's options; any
        // other type throws ClassCastException.
        BatteryStats stats = (BatteryStats) state.getOptions();
        summaryText.setText(stats.chargingCount + " charging, " + stats.dischargingCount + " discharging, "
                + stats.idleCount + " idle");

        ArrayList<InfoRow> rows = new ArrayList<>();
        // Cleared in the same pass that rebuilds rows, so shownIds.get(position) always names the
        // battery at that adapter position.
        shownIds.clear();
        for (Object id : state.getBatteryAssetIds()) {
            Battery battery = state.getRecord((int) id);
            // Ids without a record are skipped, so row positions can drift from positions in
            // getBatteryAssetIds; shownIds keeps the mapping.
            if (battery == null) {
                continue;
            }

            // Worked example: a cellVoltage of 3345 mV becomes 3345 / 1000 = 3.345, which is then
            // rounded to three places for the volts figure.
            InfoRow row = new InfoRow();
            row.title = battery.name + " - " + battery.label;
            // BMS values arrive in mV; -1 marks a state of charge the battery did not report.
            row.subtitle = (battery.bmsData.stateOfCharge < 0 ? "--" : String.valueOf(battery.bmsData.stateOfCharge))
                    + "% SOC, " + AppUtils.roundDouble(battery.bmsData.cellVoltage / 1000D, 3) + " V";
            rows.add(row);
            shownIds.add((int) id);
        }

        batteryList.setAdapter(new TextPairAdapter(context, rows));
    }

    private void openBattery(int position) {
        Intent intent = new Intent(context, BatteryDetailsActivity.class);
        // The cast unboxes the Integer, so the extra is stored as an int under battery_id.
        intent.putExtra("battery_id", (int) shownIds.get(position));
        startActivity(intent);
    }
}

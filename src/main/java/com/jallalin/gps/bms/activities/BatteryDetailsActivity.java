/*
 * Shows one battery's live BMS readings and recent history, for the "battery_id" passed in the
 * intent, and sends two fixed device commands. onCreate looks the record up in TrackerState, binds
 * the views, then calls reloadAll. reloadAll runs two background loads, battery status and history
 * stats, and each posts its result to the main looper, so view updates and the shared
 * pendingRequests counter happen on the UI thread. updateBatteryViews fills the text fields and
 * bar charts from the stored record, and plotHistory builds two line charts from the history JSON.
 * Commands run on a background thread behind a modal progress dialog and report their outcome in
 * an alert.
 */
package com.jallalin.gps.bms.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.snackbar.Snackbar;

import app.core.AppUtils;
import app.core.TrackerState;

import battery.Battery;
import battery.BatteryApi;
import battery.BmsData;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class BatteryDetailsActivity extends AppCompatActivity {
    private Context context;
    /**
     * Read in onCreate and again in updateBatteryViews to get the record for batteryId.
     */
    private TrackerState batteryStore;
    private Battery battery;
    /**
     * Comes from the "battery_id" intent extra, and is -1 when the extra is absent.
     */
    private int batteryId;

    private SwipeRefreshLayout refreshLayout;

    private View historyPanel, historyChartsPanel;
    private LineChart historyChart, historyPowerChart;

    private View cellVoltagePanel, temperaturePanel;
    private BarChart cellVoltageChart, temperatureChart;

    private TextView voltageText, chargingCurrentText, dischargingCurrentText;
    private TextView totalCapacityText, chargeCapacityText, socText;
    private TextView cyclesText, energyText;
    private TextView rangeText;

    /**
     * Reset to 0 by reloadAll and raised once per battery-status and once per history response.
     * The refresh spinner is stopped only when it reaches 2, so after both loads.
     */
    private int pendingRequests = 0;

    /**
     * Draws one bar per cellVoltages entry at x = index, with the value divided by 1000 and
     * rounded to 3 places; e.g. 3312 becomes a 3.312 bar labelled Cell-1 at index 0. The label
     * array is sized by cellCount while the loop runs over the voltage array, so both counts must
     * agree.
     */
    private void showCellVoltages(Battery battery) {
        BmsData data = battery.bmsData;
        double[] voltages = data.cellVoltages;
        String[] cellName = new String[data.cellCount];
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < voltages.length; i++) {
            entries.add(new BarEntry(i, (float) AppUtils.roundDouble(voltages[i] / 1000D, 3), i));
            cellName[i] = "Cell-" + (i + 1);
        }

        BarDataSet voltageSet = new BarDataSet(entries, "Voltage (V)");
        voltageSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        AxisBase yAxis = cellVoltageChart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setGranularity(0.001F); // 1 mV

        AxisBase rightYAxis = cellVoltageChart.getAxisRight();
        rightYAxis.setEnabled(false);

        XAxis xAxis = cellVoltageChart.getXAxis();
        xAxis.setGranularity(1F);
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawGridLines(false);
        // The formatter maps each x index to cellName[index], and the granularity of 1 keeps
        // labels off fractional indices.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(cellName));
        xAxis.setLabelRotationAngle(-45);

        cellVoltageChart.getDescription().setEnabled(false);

        cellVoltageChart.setData(new BarData(voltageSet));

        // The panel stays hidden until the first draw, and nothing in this class hides it again.
        cellVoltagePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same bar layout as the cell chart, with one bar per NTC reading rounded to 1
     * decimal and labelled NTC-1, NTC-2 and so on; values are plotted without unit conversion.
     */
    private void showTemperatures(Battery battery) {
        BmsData data = battery.bmsData;
        double[] temperatures = data.ntcTemperatures;
        String[] ntcName = new String[data.ntcCount];
        ArrayList<BarEntry> entries = new ArrayList<>();
        double maxTemperature = -272;
        for (int i = 0; i < temperatures.length; i++) {
            entries.add(new BarEntry(i, (float) AppUtils.roundDouble(temperatures[i], 1), i));
            ntcName[i] = "NTC-" + (i + 1);
            if (temperatures[i] > maxTemperature) {
                maxTemperature = temperatures[i];
            }
        }

        BarDataSet temperatureSet = new BarDataSet(entries, "Temperature (\u00B0C)");

        AxisBase yAxis = temperatureChart.getAxisLeft();
        yAxis.setDrawGridLines(false);

        AxisBase rightYAxis = temperatureChart.getAxisRight();
        rightYAxis.setEnabled(false);

        XAxis xAxis = temperatureChart.getXAxis();
        xAxis.setGranularity(1F);
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(ntcName));
        xAxis.setLabelRotationAngle(-45);

        temperatureChart.getDescription().setEnabled(false);

        temperatureChart.setData(new BarData(temperatureSet));

        temperaturePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Bound to the OK button of the no-data dialog in onCreate, and closes the screen, whose views
     * were never bound.
     */
    private void onErrorDismissed(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Both buttons go through sendCommand with a fixed operation code, which is passed unchanged
     * to AppUtils.sendAssetCommand.
     */
    private void onTurnOnClick(View view) {
        sendCommand(24);
    }

    private void onTurnOffClick(View view) {
        sendCommand(25);
    }

    /**
     * Posted to the main thread by loadBatteryStatus. Only status 200 refreshes the views; any
     * other value leaves them as they were and shows a snackbar. The counter rises on either
     * outcome, so a failed load still lets the spinner stop.
     */
    private void onBatteryUpdated(int status) {
        if (status == 200) {
            updateBatteryViews();
        } else {
            Snackbar.make(voltageText, "Failed to get data", Snackbar.LENGTH_LONG).show();
        }

        pendingRequests++;

        if (pendingRequests >= 2) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * fetchBattery is called off the UI thread, and its status is handed back through a
     * main-looper Handler because views may only be touched on the UI thread.
     */
    private void loadBatteryStatus() {
        int status = BatteryApi.fetchBattery(context, batteryId);

        new Handler(Looper.getMainLooper()).post(() -> onBatteryUpdated(status));
    }

    /**
     * A missing "error" key reads as false. An empty "data" array still reaches plotHistory and
     * shows empty charts. The counter is raised whatever the outcome.
     */
    private void onHistoryLoaded(JSONObject response) {
        boolean error = response.optBoolean("error");
        JSONArray jsonArray = response.optJSONArray("data");

        // Both conditions must hold, so a false "error" with no "data" array still counts as a
        // failure.
        if (!error && jsonArray != null) {
            plotHistory(jsonArray);
        } else {
            Snackbar.make(voltageText, "Failed to get recent history", Snackbar.LENGTH_LONG).show();
        }

        pendingRequests++;

        if (pendingRequests >= 2) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Uses the same off-thread fetch and main-looper hand-off as loadBatteryStatus, for the stats
     * response.
     */
    private void loadHistory() {
        JSONObject response = BatteryApi.fetchBatteryStats(context, batteryId);

        new Handler(Looper.getMainLooper()).post(() -> onHistoryLoaded(response));
    }

    /**
     * Runs on the main thread: the progress dialog is hidden first, then an alert whose OK button
     * has no listener and only closes itself.
     */
    private void showCommandResult(ProgressDialog progressDialog, String resultMessage) {
        progressDialog.hide();

        new AlertDialog.Builder(context)
                .setTitle("Result")
                .setMessage(resultMessage)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Runs on a background thread started by sendCommand. A true "error" flag selects "error_msg",
     * otherwise "result" is used, and optString gives an empty string for a missing key.
     */
    private void runCommand(int operation, ProgressDialog progressDialog) {
        JSONObject response = AppUtils.sendAssetCommand(context, batteryId, operation);

        String resultMessage;

        if (response.optBoolean("error")) {
            resultMessage = response.optString("error_msg");
        } else {
            resultMessage = response.optString("result");
        }

        new Handler(Looper.getMainLooper()).post(() -> showCommandResult(progressDialog, resultMessage));
    }

    /**
     * Re-reads the record by batteryId, so it shows what the store now holds rather than the
     * instance read in onCreate; a null record leaves every view unchanged.
     */
    private void updateBatteryViews() {
        battery = batteryStore.getRecord(batteryId);

        if (battery == null) {
            return;
        }

        // Raw values are divided by 1000 and rounded to 3 places, e.g. 52340 is shown as 52.34 V.
        voltageText.setText(AppUtils.roundDouble(battery.bmsData.cellVoltage / 1000D, 3) + " V");

        // The sign of the current picks the field: positive fills charging, negative fills
        // discharging with its minus sign kept (-2500 shows -2.5 A), and zero shows -- in both.
        if (battery.bmsData.current > 0) {
            chargingCurrentText.setText(AppUtils.roundDouble(battery.bmsData.current / 1000D, 3) + " A");
        } else {
            chargingCurrentText.setText("-- A");
        }

        if (battery.bmsData.current < 0) {
            dischargingCurrentText.setText(AppUtils.roundDouble(battery.bmsData.current / 1000D, 3) + " A");
        } else {
            dischargingCurrentText.setText("-- A");
        }

        totalCapacityText.setText(AppUtils.roundDouble(battery.capacity / 1000D, 3) + " Ah");
        chargeCapacityText.setText(AppUtils.roundDouble(battery.bmsData.remainingCharge / 1000D, 3) + " Ah");
        socText.setText(battery.bmsData.stateOfCharge + "%");
        cyclesText.setText(String.valueOf(battery.bmsData.cycles));

        // E.g. loadCapacity 100000, cellVoltage 50 and remainingCharge 1000 give 100000 - 50000 =
        // 50000, shown as 50.0 Wh; a zero or negative result shows -- Wh.
        double energy = (battery.bmsData.loadCapacity - battery.bmsData.cellVoltage * battery.bmsData.remainingCharge);

        if (energy > 0) {
            energyText.setText(AppUtils.roundDouble(energy / 1000D, 3) + " Wh");
        } else {
            energyText.setText("-- Wh");
        }

        // A negative powerLoss shows -- Km; zero and above are divided by 1000, so 12500 shows
        // 12.5 Km.
        if (battery.bmsData.powerLoss < 0) {
            rangeText.setText("-- Km");
        } else {
            rangeText.setText(AppUtils.roundDouble(battery.bmsData.powerLoss / 1000D, 3) + " Km");
        }

        // Each chart is drawn only when the record reports that kind of sensor, so its panel stays
        // hidden for batteries without cell or NTC data.
        if (battery.bmsData.cellCount > 0) {
            showCellVoltages(battery);
        }

        if (battery.bmsData.ntcCount > 0) {
            showTemperatures(battery);
        }
    }

    /**
     * Builds two line charts that share one time label per history item. Both panels become
     * visible before parsing starts, so a bad item leaves them shown with whatever data they held
     * before.
     */
    private void plotHistory(JSONArray jsonHistory) {
        historyPanel.setVisibility(View.VISIBLE);
        historyChartsPanel.setVisibility(View.VISIBLE);

        String[] labels = new String[jsonHistory.length()];
        ArrayList<Entry> voltageList = new ArrayList<>();
        ArrayList<Entry> chargeCurrentList = new ArrayList<>();
        ArrayList<Entry> dischargeCurrentList = new ArrayList<>();
        ArrayList<Entry> SOCList = new ArrayList<>();
        ArrayList<Entry> chargePowerList = new ArrayList<>();
        ArrayList<Entry> dischargePowerList = new ArrayList<>();

        // Every index first gets a zero in all four charge and discharge lists, then at most one
        // pair is replaced according to the sign of the current, so every series stays the same
        // length and lines up with labels.
        for (int i = 0; i < jsonHistory.length(); i++) {
            JSONObject historyItem = jsonHistory.optJSONObject(i);

            // A single non-object item aborts the whole plot: the local lists are dropped and
            // setData is never reached.
            if (historyItem == null) {
                Snackbar.make(voltageText, "Invalid recent history", Snackbar.LENGTH_LONG).show();

                return;
            }

            // optLong gives 0 for a missing "ts".
            long timeStamp = historyItem.optLong("ts");

            labels[i] = AppUtils.formatTime(timeStamp);

            float voltage = (float) historyItem.optDouble("v");
            voltageList.add(new Entry(i, (float) AppUtils.roundDouble(voltage / 1000F, 3)));
            chargeCurrentList.add(new Entry(i, 0F));
            chargePowerList.add(new Entry(i, 0F));
            dischargeCurrentList.add(new Entry(i, 0F));
            dischargePowerList.add(new Entry(i, 0F));

            // A missing "c" reads as NaN, which fails both comparisons below, so that point stays
            // at zero for both charge and discharge.
            float current = (float) historyItem.optDouble("c");

            if (current > 0) {
                chargeCurrentList.set(i, new Entry(i, (float) AppUtils.roundDouble(current / 1000F, 3)));
                // Power is voltage times current divided by 1e6, rounded to a whole number, then
                // divided by 1000; e.g. 52000 and 10000 give 520, plotted as 0.52.
                chargePowerList.set(i, new Entry(i, (float) AppUtils.roundDouble(Math.round(voltage * current / 1000000D) / 1000D, 3)));
            } else if (current < 0) {
                // The current is negated so both discharge series plot as positive values beside
                // the charge series.
                current = -current;
                dischargeCurrentList.set(i, new Entry(i, (float) AppUtils.roundDouble(current / 1000D, 3)));
                dischargePowerList.set(i, new Entry(i, (float) AppUtils.roundDouble(Math.round(voltage * current / 1000000D) / 1000D, 3)));
            }

            int soc = historyItem.optInt("soc");
            SOCList.add(new Entry(i, soc));
        }

        LineDataSet voltageSet = new LineDataSet(voltageList, "Voltage(V)");
        voltageSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        voltageSet.setColor(Color.parseColor("#147091"));
        voltageSet.setLineWidth(2F);
        voltageSet.setCircleRadius(3f);
        voltageSet.setCircleColor(Color.parseColor("#147091"));
        voltageSet.setCircleHoleColor(Color.parseColor("#106081"));
        voltageSet.setDrawCircleHole(false);

        LineDataSet chargeCurrentSet = new LineDataSet(chargeCurrentList, "Charging Current(A)");
        chargeCurrentSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        chargeCurrentSet.setColor(Color.parseColor("#279c0c"));
        chargeCurrentSet.setLineWidth(2F);
        chargeCurrentSet.setCircleRadius(3f);
        chargeCurrentSet.setCircleColor(Color.parseColor("#279c0c"));
        chargeCurrentSet.setCircleHoleColor(Color.parseColor("#178c0b"));
        chargeCurrentSet.setDrawCircleHole(false);

        LineDataSet dischargeCurrentSet = new LineDataSet(dischargeCurrentList, "Discharging Current(A)");
        dischargeCurrentSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        dischargeCurrentSet.setColor(Color.parseColor("#d91e3d"));
        dischargeCurrentSet.setLineWidth(2F);
        dischargeCurrentSet.setCircleRadius(3f);
        dischargeCurrentSet.setCircleColor(Color.parseColor("#d91e3d"));
        dischargeCurrentSet.setCircleHoleColor(Color.parseColor("#c90e2d"));
        dischargeCurrentSet.setDrawCircleHole(false);

        // The two current series use the right axis and voltage uses the left, so each keeps its
        // own scale on the same chart.
        ChartData currentData = new LineData(chargeCurrentSet, dischargeCurrentSet, voltageSet);
        currentData.setValueTextColor(Color.WHITE);
        currentData.setValueTextSize(12F);

        historyChart.setData(currentData);

        XAxis currentXAxis = historyChart.getXAxis();
        // labels is indexed by x, which matches the i used for every Entry.
        currentXAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        currentXAxis.setLabelRotationAngle(-45);

        LineDataSet SOCSet = new LineDataSet(SOCList, "SOC(%)");
        SOCSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        SOCSet.setColor(Color.parseColor("#f0e630"));
        SOCSet.setLineWidth(2F);
        SOCSet.setCircleRadius(3f);
        SOCSet.setCircleColor(Color.parseColor("#f0e630"));
        SOCSet.setCircleHoleColor(Color.parseColor("#e0d620"));
        SOCSet.setDrawCircleHole(false);

        LineDataSet chargePowerSet = new LineDataSet(chargePowerList, "Charging Power(kW)");
        chargePowerSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        chargePowerSet.setColor(Color.parseColor("#279c0c"));
        chargePowerSet.setLineWidth(2F);
        chargePowerSet.setCircleRadius(3f);
        chargePowerSet.setCircleColor(Color.parseColor("#279c0c"));
        chargePowerSet.setCircleHoleColor(Color.parseColor("#178c0b"));
        chargePowerSet.setDrawCircleHole(false);

        LineDataSet dischargePowerSet = new LineDataSet(dischargePowerList, "Discharging Power(kW)");
        dischargePowerSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        dischargePowerSet.setColor(Color.parseColor("#d91e3d"));
        dischargePowerSet.setLineWidth(2F);
        dischargePowerSet.setCircleRadius(3f);
        dischargePowerSet.setCircleColor(Color.parseColor("#d91e3d"));
        dischargePowerSet.setCircleHoleColor(Color.parseColor("#c90e2d"));
        dischargePowerSet.setDrawCircleHole(false);

        // Uses the same axis split: both power series on the right axis and SOC in percent on the
        // left.
        ChartData powerData = new LineData(chargePowerSet, dischargePowerSet, SOCSet);
        powerData.setValueTextColor(Color.WHITE);
        powerData.setValueTextSize(12F);

        historyPowerChart.setData(powerData);

        XAxis powerXAxis = historyPowerChart.getXAxis();
        powerXAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        powerXAxis.setLabelRotationAngle(-45);
    }

    /**
     * The shared counter is reset before the two loads start, so each refresh waits for its own
     * pair of callbacks. Each load gets its own executor, so the two fetches can run at the same
     * time.
     */
    private void reloadAll() {
        pendingRequests = 0;

        Executors.newSingleThreadExecutor().execute(this::loadBatteryStatus);
        Executors.newSingleThreadExecutor().execute(this::loadHistory);
    }

    /**
     * The progress dialog cannot be cancelled, so it stays up until runCommand posts
     * showCommandResult.
     */
    private void sendCommand(int operation) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Processing");
        dialog.setCancelable(false);
        dialog.show();

        Executors.newSingleThreadExecutor().execute(() -> runCommand(operation, dialog));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_battery_info_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;
        batteryStore = TrackerState.getInstance();
        batteryId = getIntent().getIntExtra("battery_id", -1);
        battery = batteryStore.getRecord(batteryId);

        // Without a record, onCreate returns early: no views are bound and no load starts, so the
        // dialog's OK, which finishes the activity, is the only way forward.
        if (battery == null) {
            new AlertDialog.Builder(context)
                    .setTitle("No data")
                    .setMessage("Please select a valid battery for details")
                    .setPositiveButton("OK", this::onErrorDismissed)
                    .show();
            return;
        }

        getSupportActionBar().setTitle(battery.name + " - " + battery.label);

        voltageText = findViewById(R.id.voltage_text);
        chargingCurrentText = findViewById(R.id.charging_current_text);
        dischargingCurrentText = findViewById(R.id.discharging_current_text);
        totalCapacityText = findViewById(R.id.total_capacity_text);
        chargeCapacityText = findViewById(R.id.charge_capacity_text);
        socText = findViewById(R.id.soc_text);
        cyclesText = findViewById(R.id.cycle_text);
        energyText = findViewById(R.id.energy_text);
        rangeText = findViewById(R.id.range_text);

        historyPanel = findViewById(R.id.history_panel);
        historyChart = findViewById(R.id.history_chart);
        historyChartsPanel = findViewById(R.id.history_charts_panel);
        historyPowerChart = findViewById(R.id.history_power_chart);
        cellVoltagePanel = findViewById(R.id.cell_voltage_panel);
        cellVoltageChart = findViewById(R.id.cell_voltage_chart);
        temperaturePanel = findViewById(R.id.temperature_panel);
        temperatureChart = findViewById(R.id.temperature_chart);

        findViewById(R.id.turn_on_button).setOnClickListener(this::onTurnOnClick);
        findViewById(R.id.turn_off_button).setOnClickListener(this::onTurnOffClick);

        refreshLayout = findViewById(R.id.refresh_layout);

        refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN, Color.CYAN);
        // Pull-to-refresh and the first load below both go through reloadAll, so both reset the
        // request counter the same way.
        refreshLayout.setOnRefreshListener(this::reloadAll);

        reloadAll();
    }
}

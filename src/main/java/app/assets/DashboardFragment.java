/*
 * Shows a fleet dashboard: a pie chart of device status counts and up to three bar charts (daily
 * distance, daily working duration, alert counts by type), each bar chart turned on by a per-user
 * preference. Each chart is filled by an AsyncTask. Its doInBackground calls the matching build
 * method, which queries TrackerApi and configures the chart; its onPostExecute animates the chart,
 * sets the caption and shows or hides the chart's click view. Bar charts load in blocks that reach
 * further back in time. Each tap moves the window's start into the past while the end stays at the
 * moment the view was built, and new days go in front of the data kept in fields. Tapping a pie
 * slice or a distance or duration bar opens more detail.
 */
package app.assets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.DotsItemDecoration;
import app.adapter.StringAdapter;
import app.core.TrackerApi;
import app.core.TrackerConstants;
import app.core.TrackerState;
import app.data.AssetSummary;
import app.data.Booking;

import com.jallalin.gps.gps.R;
import com.jallalin.gps.gps.activities.GpsMainActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    /**
     * Rows are days, oldest first, with today last. Each row has one column per vehicle in
     * report-list order plus a final column holding that day's total. distanceLabels holds the
     * x-axis label for each row. Starting empty means the first load shifts nothing.
     */
    private double[][] distanceData = new double[0][0];
    private String[] distanceLabels = new String[0];
    /**
     * Same layout as distanceData, but holding durations instead of distances; the bars divide the
     * total column by 3600000 to show hours.
     */
    private long[][] durationData = new long[0][0];
    private String[] durationLabels = new String[0];

    private Context context;
    /**
     * Shared TrackerState singleton that supplies the device list, the report list, per-device
     * bookings and the cached status summary.
     */
    private TrackerState dataManager;
    private SharedPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;

    private ProgressBar distanceProgress;
    private ProgressBar durationProgress;
    private ProgressBar alertsProgress;
    private TextView distanceText;
    private TextView durationText;
    private TextView alertsText;

    private TextView countText;
    private View pieDetailView;
    private PieChart pieChart;
    /**
     * Tapping a click view loads the next older block. The view is hidden while loading and
     * removed once no more blocks may be loaded.
     */
    private View distanceClickView;
    private View durationClickView;
    private View alertsClickView;

    private BarChart distanceChart;
    private BarChart durationChart;
    private BarChart alertsChart;

    /**
     * Index into rangeDays of the next block to load. It rises by one only after a successful
     * load, so it also counts completed loads and stops further loads once it reaches
     * rangeDays.length.
     */
    private int distanceRange = 0;
    private int durationRange = 0;
    /**
     * Days in each successive block: today, then the six days before it to complete a week, then
     * three weeks, then three more days. That makes 31 days in all after the six loads.
     */
    private final static int[] rangeDays = new int[]{1, 6, 7, 7, 7, 3};

    /**
     * Each end is fixed to the time the view was built. Each start moves back to the midnight
     * (GMT+5:30) that begins the newest loaded block, so start to end is the range shown in the
     * caption.
     */
    private long distanceStart = 0L, distanceEnd = 0L;
    private long durationStart = 0L, durationEnd = 0L;
    private long alertsStart = 0L, alertsEnd = 0L;

    /**
     * alertTypes holds Long type codes, and alertCounts holds the Integer count at the same index.
     * Both grow across the alert loads of one view and are cleared when the view is built again.
     */
    private final ArrayList alertTypes = new ArrayList();
    private final ArrayList alertCounts = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        dataManager = TrackerState.getInstance();
        // Chart toggles are read from a preferences file named by the username stored in another
        // preferences file, so each user's settings are kept apart.
        prefs = context.getSharedPreferences(context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE) //
                .getString("username", ""), Context.MODE_PRIVATE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes any items placed by the activity or other fragments, so the
        // dashboard shows no options.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and can clear the menu.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN, Color.CYAN);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull to refresh syncs customer info in the background; SyncTask then reloads the
                // pie chart and stops the spinner.
                new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        View keyView = rootView.findViewById(R.id.key_layout);
        String[] labels = dataManager.getLabels();
        // The key list shows TrackerState's labels as rows that wrap; when there are none, the
        // whole key layout is hidden.
        if (labels != null && labels.length != 0) {
            RecyclerView rec = rootView.findViewById(R.id.key_list);
            FlexboxLayoutManager flex = new FlexboxLayoutManager(context);
            flex.setFlexDirection(FlexDirection.ROW);
            flex.setJustifyContent(JustifyContent.FLEX_START);
            rec.setLayoutManager(flex);
            new androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(rec);
            rec.addItemDecoration(new DotsItemDecoration());
            rec.setAdapter(new StringAdapter(labels));
        } else {
            keyView.setVisibility(View.GONE);
        }
        pieDetailView = rootView.findViewById(R.id.pie_detail);
        countText = rootView.findViewById(R.id.count_text);
        pieChart = rootView.findViewById(R.id.pie_chart);
        // Each bar chart is wired up and loaded only when its preference is true. Otherwise its
        // section is hidden, its view fields stay null and no task for it is started.
        if (prefs.getBoolean("dash_dis_chart", false)) {
            distanceProgress = rootView.findViewById(R.id.progress_dis);
            distanceText = rootView.findViewById(R.id.dis_text);
            distanceChart = rootView.findViewById(R.id.dis_chart);
            distanceClickView = rootView.findViewById(R.id.dis_view);
            distanceClickView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ignores taps while a load is running, since the tasks share distanceStart
                    // and distanceRange, and also once every block has been loaded.
                    if (distanceProgress.getVisibility() == View.VISIBLE || distanceRange >= rangeDays.length) {
                        return;
                    }
                    distanceClickView.setVisibility(View.INVISIBLE);
                    distanceProgress.setVisibility(View.VISIBLE);
                    new DistanceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            // Start equals end so the first build ends its window just before now and loads only
            // today, as the first block.
            distanceEnd = System.currentTimeMillis();
            distanceStart = distanceEnd;
            distanceRange = 0;
            // The first block is one day (rangeDays[0]), so this fills the chart with today only;
            // later taps each load the next block.
            new DistanceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            rootView.findViewById(R.id.data_dis).setVisibility(View.GONE);
        }
        if (prefs.getBoolean("dash_wh_chart", false)) {
            durationProgress = rootView.findViewById(R.id.progress_watch);
            durationText = rootView.findViewById(R.id.watch_text);
            durationChart = rootView.findViewById(R.id.watch_chart);
            durationClickView = rootView.findViewById(R.id.watch_view);
            durationClickView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (durationProgress.getVisibility() == View.VISIBLE || durationRange >= rangeDays.length) {
                        return;
                    }
                    durationClickView.setVisibility(View.INVISIBLE);
                    durationProgress.setVisibility(View.VISIBLE);
                    new DurationLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            // Resetting the range to 0 is enough to drop data from an earlier view: the next
            // load's totalDays is 1, so nothing is copied from durationData.
            durationEnd = System.currentTimeMillis();
            durationStart = durationEnd;
            durationRange = 0;
            new DurationLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            rootView.findViewById(R.id.data_watch).setVisibility(View.GONE);
        }
        if (prefs.getBoolean("dash_alerts_chart", false)) {
            alertsText = rootView.findViewById(R.id.alerts_text);
            alertsProgress = rootView.findViewById(R.id.progress_alerts);
            alertsChart = rootView.findViewById(R.id.alerts_chart);
            alertsClickView = rootView.findViewById(R.id.alerts_view);
            alertsClickView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only a running load blocks taps here; paging stops when AlertsLoadTask hides
                    // this view.
                    if (alertsProgress.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    alertsClickView.setVisibility(View.INVISIBLE);
                    alertsProgress.setVisibility(View.VISIBLE);
                    new AlertsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            alertsEnd = System.currentTimeMillis();
            alertsStart = alertsEnd;
            // The alert lists add up across loads, so they are emptied here. Start equal to end
            // marks the next load as the first.
            alertTypes.clear();
            alertCounts.clear();
            new AlertsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            rootView.findViewById(R.id.data_alerts).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pie chart is rebuilt on every resume, so its counts reflect the latest device
        // entries after returning from another screen.
        new SummaryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a background thread from SummaryLoadTask.
     */
    private void buildPieChart() {
        // Takes the cached summary from TrackerState. When its total is positive, it is recomputed
        // from each device's current booking status and stored back; otherwise the cached summary
        // is charted as it is. Devices with no booking are left out of the counts.
        AssetSummary results = dataManager.getOptions();
        if (results.total > 0) {
            results = new AssetSummary();
            for (Integer deviceId : (ArrayList<Integer>) dataManager.getDeviceList()) {
                Booking booking = dataManager.getEntry(deviceId);
                if (booking != null) {
                    results.addStatus(booking.session.status);
                }
            }
            dataManager.setOptions(results);
        }
        ArrayList<PieEntry> labels = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Adds one slice per status code 1 to 5 with a nonzero count. The code is stored as the
        // entry data for the tap handler, and colors is filled in step so each slice gets its own
        // status's color. Example: counts 3, 0, 2, 0, 0 give two slices, with data 1 and 3.
        if (results.count1 > 0) {
            labels.add(new PieEntry(results.count1, TrackerApi.getLocalizedLabel(context, 1), 1));
            colors.add(TrackerApi.getStatusColor(context, 1));
        }
        if (results.count2 > 0) {
            labels.add(new PieEntry(results.count2, TrackerApi.getLocalizedLabel(context, 2), 2));
            colors.add(TrackerApi.getStatusColor(context, 2));
        }
        if (results.count3 > 0) {
            labels.add(new PieEntry(results.count3, TrackerApi.getLocalizedLabel(context, 3), 3));
            colors.add(TrackerApi.getStatusColor(context, 3));
        }
        if (results.count4 > 0) {
            labels.add(new PieEntry(results.count4, TrackerApi.getLocalizedLabel(context, 4), 4));
            colors.add(TrackerApi.getStatusColor(context, 4));
        }
        if (results.count5 > 0) {
            labels.add(new PieEntry(results.count5, TrackerApi.getLocalizedLabel(context, 5), 5));
            colors.add(TrackerApi.getStatusColor(context, 5));
        }
        PieDataSet pieSet = new PieDataSet(labels, "");
        pieSet.setColors(colors);
        pieSet.setSliceSpace(5f);
        pieSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        pieSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        // These offsets and lengths draw value lines outside the slices so the counts print beside
        // them; entry labels are off, and the legend names the statuses.
        pieSet.setValueLinePart1OffsetPercentage(100f);
        pieSet.setValueLinePart1Length(0.6f);
        pieSet.setValueLinePart2Length(0.3f);
        PieData pieData = new PieData(pieSet);
        pieData.setValueTextSize(20f);
        pieData.setValueTextColor(Color.BLACK);
        // Slice values are device counts, so the formatter drops the decimal part.
        pieData.setValueFormatter(new WholeNumberFormatter());
        pieChart.setDrawCenterText(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.setData(pieData);
        pieChart.getDescription().setEnabled(false);
        pieChart.getLegend().setEnabled(true);
        pieChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);
        pieChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        pieChart.getLegend().setDrawInside(true);
        pieChart.getLegend().setTextSize(12f);
        pieChart.getLegend().setWordWrapEnabled(true);
        // The large right offset leaves room for the legend drawn inside the bottom right corner.
        pieChart.setExtraOffsets(8f, 12f, 48f, 12f);
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onNothingSelected() {
            }

            @Override
            public void onValueSelected(Entry chartEntry, Highlight highlight) {
                Bundle b = new Bundle();
                // Tapping a slice opens the asset list filtered to that slice's status code;
                // tapping the detail view opens it unfiltered.
                b.putInt("status_filter", (Integer) chartEntry.getData());
                Fragment frag = new AssetListFragment();
                frag.setArguments(b);
                replaceWithFragment(frag);
            }
        });
        pieDetailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replaceWithFragment(new AssetListFragment());
            }
        });
    }

    /**
     * Works out the next alert window, fetches counts per vehicle and type, merges them into the
     * shared lists and rebuilds the chart. Returns the caption, or null when the request fails.
     * Runs on a background thread.
     */
    private String buildAlertsChart() {
        // First load ends now, later loads end just before the previous start
        long until = alertsEnd;
        if (alertsStart != alertsEnd) {
            until = alertsStart - 1;
        }
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
        cal1.setTimeInMillis(until);
        if (alertsStart != alertsEnd) {
            // A later block reaches back 5 more days from the day before the current start while
            // only today is loaded, and 6 more days after that; with the midnight rounding this
            // gives blocks of 6 and then 7 days. Example: start is today 00:00 and until is
            // yesterday 23:59:59.999; minus 5 days and rounded down, the new start is 00:00 six
            // days ago.
            cal1.setTimeInMillis(cal1.getTimeInMillis() - ((alertsEnd - alertsStart) <= 86400000L ? 432000000L : 518400000L));
        }
        // Rounding to midnight in the fixed GMT+5:30 zone makes each block begin on a whole day
        // there, whatever the device's own zone.
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        alertsStart = cal1.getTimeInMillis();
        // Vehicle ids come from TrackerState's report list; the request takes seconds, hence the
        // division by 1000.
        int k = dataManager.getReportList().size();
        int[] vehicle = new int[k];
        for (int j = 0; j < k; j++) {
            vehicle[j] = (Integer) dataManager.getReportList().get(j);
        }
        JSONObject summary = TrackerApi.getAlertCount(context, vehicle, alertsStart / 1000L, until / 1000L);
        if (summary.optBoolean("error")) {
            // The start goes back, so the next tap asks for the same block again.
            alertsStart = until == alertsEnd ? alertsEnd : until + 1;
            return null;
        }
        JSONObject data = summary.optJSONObject("data");
        if (data != null) {
            for (int j = 0; j < k; j++) {
                JSONArray array = data.optJSONArray(String.valueOf(vehicle[j]));
                if (array != null) {
                    for (int j1 = 0; j1 < array.length(); j1++) {
                        JSONObject row = array.optJSONObject(j1);
                        if (row != null) {
                            // A row without a type is counted under -1, and a missing count adds
                            // 0.
                            long type = row.optLong("type", -1L);
                            int count = row.optInt("count", 0);
                            // The long type is boxed to a Long, matching the stored values, so
                            // counts of one type from several vehicles and loads add into a single
                            // slot. Example: type 5 with 2 from one vehicle and 3 from another
                            // gives 5.
                            int index = alertTypes.indexOf(type);
                            if (index > -1) {
                                alertCounts.set(index, (int) alertCounts.get(index) + count);
                            } else {
                                alertTypes.add(type);
                                alertCounts.add(count);
                            }
                        }
                    }
                }
            }
        }
        // Each type gets its own data set with one bar at x equal to its index, so the legend
        // shows one colored entry per type. The x labels are off because the legend names the
        // bars.
        BarDataSet[] dataSets = new BarDataSet[alertTypes.size()];
        ArrayList<BarEntry> entries;
        for (int i = 0; i < alertTypes.size(); i++) {
            entries = new ArrayList<>();
            entries.add(new BarEntry((float) i, (float) ((int) alertCounts.get(i))));
            // The label comes from eventLabels. The color falls back to black for a type that has
            // no entry in eventColors.
            dataSets[i] = new BarDataSet(entries, (String) TrackerConstants.eventLabels.get(alertTypes.get(i)));
            Integer color = (Integer) TrackerConstants.eventColors.get(alertTypes.get(i));
            if (color == null) {
                color = Color.BLACK;
            }
            dataSets[i].setColor(color);
        }
        alertsChart.getAxisLeft().setDrawGridLines(false);
        // Granularity 1 keeps the count axis on whole numbers.
        alertsChart.getAxisLeft().setGranularity(1f);
        AxisBase axis = alertsChart.getXAxis();
        axis.setGranularity(1f);
        axis.setGranularityEnabled(true);
        axis.setDrawGridLines(false);
        axis.setDrawLabels(false);
        alertsChart.getDescription().setEnabled(false);
        alertsChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);
        alertsChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        alertsChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        alertsChart.setExtraRightOffset(30f);
        alertsChart.setData(new BarData(dataSets));
        // The caption spans from the oldest loaded midnight to the time the view was built.
        return "From " + TrackerApi.formatDate(alertsStart) + " to " + TrackerApi.formatDate(alertsEnd);
    }

    // Update Usage Data
    private String buildDistanceChart() {
        // The new block ends 1 ms before the current start; on the first load start equals end, so
        // it ends just before now. Example: on the first load days is 1 and the start becomes
        // today's midnight. On the second, until is yesterday's last millisecond and days is 6,
        // giving a start of midnight six days ago.
        long until = distanceStart - 1;
        int days = rangeDays[distanceRange];
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
        cal1.setTimeInMillis(until);
        // Going back days - 1 whole days and then rounding to midnight makes the block cover
        // exactly days calendar days, ending on the day of until.
        cal1.setTimeInMillis(cal1.getTimeInMillis() - ((days - 1) * 86400000L));
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        distanceStart = cal1.getTimeInMillis();
        int k = dataManager.getReportList().size();
        int[] vehicle = new int[k];
        for (int j = 0; j < k; j++) {
            vehicle[j] = (Integer) dataManager.getReportList().get(j);
        }
        // Asks for report type 1 with the block's bounds in seconds; the remaining arguments are
        // passed as zero or false.
        JSONObject summary = TrackerApi.getReport(context, vehicle, 1, 0,
                distanceStart / 1000L, until / 1000L, 0L, 0L, 0L, 0d, false);
        if (summary.optBoolean("error")) {
            // The start goes back, so the next tap asks for the same block again.
            distanceStart = until + 1;
            // distanceRange is not advanced and the chart keeps its data, so only the message
            // reaches the caller.
            return "Error! " + summary.optString("error_msg");
        }
        double totalDistance = 0;
        int totalDays = 0;
        // The new array holds every day loaded so far. Example: on the third load totalDays is 1 +
        // 6 + 7 = 14 and days is 7.
        for (int i = 0; i <= distanceRange; i++) {
            totalDays += rangeDays[i];
        }
        double[][] usage = new double[totalDays][k + 1];
        String[] labels = new String[totalDays];
        // Earlier rows move up by days, so the new, older block fills rows 0 to days - 1 and the
        // rows stay oldest first. Earlier totals are added into totalDistance. In the example, old
        // rows 0 to 6 become rows 7 to 13.
        for (int i = days; i < totalDays; i++) {
            usage[i] = distanceData[i - days];
            labels[i] = distanceLabels[i - days];
            totalDistance += usage[i][k];
        }
        JSONObject data = summary.optJSONObject("data");
        if (data != null) {
            for (int j = 0; j < k; j++) {
                JSONArray array = data.optJSONArray(String.valueOf(vehicle[j]));
                // A vehicle's rows are used only when its array has at least one row per day of
                // the block, and row i is taken as day i counted from the block's start. Otherwise
                // that vehicle's column stays 0 for the block.
                if (array != null && array.length() >= days) {
                    for (int i = 0; i < days; i++) {
                        JSONObject row = array.optJSONObject(i);
                        if (row != null) {
                            double d = row.optDouble("dis", 0d);
                            usage[i][j] = d;
                            usage[i][k] += d;
                        }
                    }
                }
            }
        }
        // cal1 still holds the block's first midnight, so stepping it one day at a time labels
        // each new row with its date and short month name in the default locale.
        for (int i = 0; i < days; i++) {
            labels[i] = cal1.get(Calendar.DATE) + " " + cal1.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                    Locale.getDefault());
            cal1.setTimeInMillis(cal1.getTimeInMillis() + 86400000L);
            totalDistance += usage[i][k];
        }
        // The last row is always today, so its label is replaced on every load.
        labels[totalDays - 1] = "Today";
        distanceLabels = labels;
        distanceData = usage;
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < distanceData.length; i++) {
            // Bar height is the day's total divided by 1000 and rounded; the row index is stored
            // as entry data for the tap dialog.
            entries.add(new BarEntry((float) i, (float) Math.round(distanceData[i][k] / 1000d), i));
        }
        BarDataSet dataSet = new BarDataSet(entries, "Distance Travelled (Km)");
        distanceChart.getAxisLeft().setDrawGridLines(false);
        XAxis axis = distanceChart.getXAxis();
        axis.setGranularity(1f);
        axis.setGranularityEnabled(true);
        axis.setDrawGridLines(false);
        axis.setValueFormatter(new IndexAxisValueFormatter(distanceLabels));
        axis.setLabelRotationAngle(-45f);
        distanceChart.getDescription().setEnabled(false);
        distanceChart.setData(new BarData(dataSet));
        // Advanced only after a successful request, so a failed load retries the same block size.
        ++distanceRange;
        distanceChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onNothingSelected() {
            }

            @Override
            public void onValueSelected(Entry chartEntry, Highlight highlight) {
                // The tapped row's values are read from distanceData as it stands now and listed
                // in the order of the vehicle array captured by this load. Each value is divided
                // by 1000 and rounded to 3 places.
                int index = (int) chartEntry.getData();
                CharSequence[] distText = new CharSequence[vehicle.length];
                for (int i = 0; i < vehicle.length; i++) {
                    Booking entry = dataManager.getEntry(vehicle[i]);
                    distText[i] = entry.name + " : " + TrackerApi.roundDouble(distanceData[index][i] / 1000d, 3) + " Km";
                }
                new AlertDialog.Builder(context) //
                        .setTitle("Distances for " + distanceLabels[index]).setItems(distText, null) //
                        .create().show();
            }
        });
        // The total covers every loaded row, old and new, rounded to whole units.
        return "Total " + Math.round(totalDistance / 1000d) + " Km from " + TrackerApi.formatDate(distanceStart) + " to " + TrackerApi.formatDate(distanceEnd);
    }

    /**
     * Follows buildDistanceChart's windows, row shifting and labels, but asks for report type 6
     * with a per-user source and sums long durations. Runs on a background thread.
     */
    private String buildDurationChart() {
        long until = durationStart - 1;
        int days = rangeDays[durationRange];
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
        cal1.setTimeInMillis(until);
        cal1.setTimeInMillis(cal1.getTimeInMillis() - ((days - 1) * 86400000L));
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        durationStart = cal1.getTimeInMillis();
        int k = dataManager.getReportList().size();
        int[] vehicle = new int[k];
        for (int j = 0; j < k; j++) {
            vehicle[j] = (Integer) dataManager.getReportList().get(j);
        }
        // The report source comes from the dash_wh_source preference and defaults to 1.
        int source = prefs.getInt("dash_wh_source", 1);
        JSONObject summary = TrackerApi.getReport(context, vehicle, 6, source,
                durationStart / 1000L, until / 1000L, 0L, 0L, 0L, 0d, false);
        if (summary.optBoolean("error")) {
            // Restores the previous start, as for distance, so the next tap asks for the same
            // block again.
            durationStart = until + 1;
            return "Error! " + summary.optString("error_msg");
        }
        long totalDuration = 0;
        int totalDays = 0;
        for (int i = 0; i <= durationRange; i++) {
            totalDays += rangeDays[i];
        }
        long[][] usage = new long[totalDays][k + 1];
        String[] labels = new String[totalDays];
        for (int i = days; i < totalDays; i++) {
            usage[i] = durationData[i - days];
            labels[i] = durationLabels[i - days];
            totalDuration += usage[i][k];
        }
        JSONObject data = summary.optJSONObject("data");
        if (data != null) {
            for (int j = 0; j < k; j++) {
                JSONArray array = data.optJSONArray(String.valueOf(vehicle[j]));
                if (array != null && array.length() >= days) {
                    for (int i = 0; i < days; i++) {
                        JSONObject row = array.optJSONObject(i);
                        if (row != null) {
                            long d = row.optLong("duration", 0L);
                            usage[i][j] = d;
                            usage[i][k] += d;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < days; i++) {
            labels[i] = cal1.get(Calendar.DATE) + " " + cal1.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                    Locale.getDefault());
            cal1.setTimeInMillis(cal1.getTimeInMillis() + 86400000L);
            totalDuration += usage[i][k];
        }
        labels[totalDays - 1] = "Today";
        durationLabels = labels;
        durationData = usage;
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < durationData.length; i++) {
            // Bars show hours. Example: a day total of 5400000 gives 1.5, which rounds to 2.
            entries.add(new BarEntry((float) i, (float) Math.round(durationData[i][k] / 3600000d), i));
        }
        BarDataSet dataSet = new BarDataSet(entries, "Working Duration (Hours)");
        durationChart.getAxisLeft().setDrawGridLines(false);
        XAxis axis = durationChart.getXAxis();
        axis.setGranularity(1f);
        axis.setGranularityEnabled(true);
        axis.setDrawGridLines(false);
        axis.setValueFormatter(new IndexAxisValueFormatter(durationLabels));
        axis.setLabelRotationAngle(-45f);
        durationChart.getDescription().setEnabled(false);
        durationChart.setData(new BarData(dataSet));
        ++durationRange;
        durationChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onNothingSelected() {
            }

            @Override
            public void onValueSelected(Entry chartEntry, Highlight highlight) {
                int index = (int) chartEntry.getData();
                CharSequence[] durText = new CharSequence[vehicle.length];
                for (int i = 0; i < vehicle.length; i++) {
                    Booking entry = dataManager.getEntry(vehicle[i]);
                    // Each vehicle's share of the tapped day is shown through
                    // TrackerApi.formatDuration.
                    durText[i] = entry.name + " : " + TrackerApi.formatDuration(durationData[index][i]);
                }
                new AlertDialog.Builder(context) //
                        .setTitle("Data for " + durationLabels[index]).setItems(durText, null) //
                        .create().show();
            }
        });
        // The caption's total is the unrounded sum over all loaded days.
        return "Total " + TrackerApi.formatDuration(totalDuration) + " from " + TrackerApi.formatDate(durationStart) + " to " + TrackerApi.formatDate(durationEnd);
    }

    private void replaceWithFragment(Fragment frag) {
        // context comes from getActivity() in onCreate and is cast to GpsMainActivity. The assets
        // item is highlighted and pushed onto fragmentStack so navigation matches the list being
        // opened.
        if (context != null) {
            ((GpsMainActivity) context).selectItem(R.id.navListAssets);
            ((GpsMainActivity) context).fragmentStack.add(R.id.navListAssets);
            ((GpsMainActivity) context).getSupportFragmentManager().beginTransaction() //
                    .add(R.id.fragment_container, frag).addToBackStack(null).commit();
        }
    }

    /**
     * Runs the customer info sync off the main thread; the pie reload starts only after the sync
     * returns.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            TrackerApi.syncCustomerInfo(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            new SummaryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Builds the pie data in the background; the count text then shows the size of TrackerState's
     * device list.
     */
    private class SummaryLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            buildPieChart();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pieChart.animateY(500);
            countText.setText(String.valueOf(dataManager.getDeviceList().size()));
        }
    }

    /**
     * Runs buildDistanceChart off the main thread, then updates the caption and controls on the
     * main thread.
     */
    private class DistanceLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return buildDistanceChart();
        }

        @Override
        protected void onPostExecute(String result) {
            // An error string is shown in a Snackbar and the caption is cleared; the chart keeps
            // its previous data.
            if (result.startsWith("Error!")) {
                Snackbar.make(distanceText, result, Snackbar.LENGTH_LONG).show();
                result = "";
            }
            distanceChart.animateY(500);
            distanceText.setText(result);
            distanceProgress.setVisibility(View.INVISIBLE);
            // Once distanceRange reaches 6, all 31 days are loaded, and the click view is removed
            // and stops taking taps.
            if (distanceRange < rangeDays.length) {
                distanceClickView.setVisibility(View.VISIBLE);
            } else {
                distanceClickView.setVisibility(View.GONE);
                distanceClickView.setClickable(false);
                distanceClickView.setFocusable(false);
            }
        }
    }

    /**
     * Same flow as DistanceLoadTask, for the duration chart.
     */
    private class DurationLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return buildDurationChart();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("Error!")) {
                Snackbar.make(durationText, result, Snackbar.LENGTH_LONG).show();
                result = "";
            }
            durationChart.animateY(500);
            durationText.setText(result);
            durationProgress.setVisibility(View.INVISIBLE);
            if (durationRange < rangeDays.length) {
                durationClickView.setVisibility(View.VISIBLE);
            } else {
                durationClickView.setVisibility(View.GONE);
                durationClickView.setClickable(false);
                durationClickView.setFocusable(false);
            }
        }
    }

    /**
     * buildAlertsChart signals failure with null rather than an "Error!" string, so the check
     * differs from the other tasks.
     */
    private class AlertsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return buildAlertsChart();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Snackbar.make(alertsText, "Error getting data!", Snackbar.LENGTH_LONG).show();
                result = "";
            }
            alertsText.setText(result);
            alertsChart.animateY(500);
            // With blocks of 1, 6 and then 7 days, the span first reaches 25 days on the fifth
            // load, when the start is midnight 27 days before today.
            alertsProgress.setVisibility(View.INVISIBLE);
            // Loading older alerts stops once the range spans 25 days
            if (alertsEnd - alertsStart < 2160000000L) {
                alertsClickView.setVisibility(View.VISIBLE);
            } else {
                alertsClickView.setVisibility(View.GONE);
                alertsClickView.setClickable(false);
                alertsClickView.setFocusable(false);
            }
        }
    }

    /**
     * Used for the pie values, so device counts print without decimals.
     */
    private class WholeNumberFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            // Casting drops the fraction. Example: 3.0 prints as "3".
            return String.valueOf((int) value);
        }
    }
}

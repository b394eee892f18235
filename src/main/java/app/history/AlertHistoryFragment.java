/*
 * Shows a list of past alerts for a set of assets, in two modes switched from the options menu. In
 * live mode, each fetch moves a time window further back from the present, using the subclass's
 * asset ids and alert mask, and the list grows as the user reaches its end. In historic mode, the
 * user picks a FROM/TO range, assets and alert types, and each refresh replaces the list.
 * fetchAlerts checks or derives the window in the fields fromTime, toTime, assetIds and alertMask.
 * HistoryTask reads those fields on a background thread to call the API, and showAlerts merges the
 * per-asset results newest-first into the adapter and sets the size of the next window.
 */
package app.history;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.button.MaterialButton;

import adapter.AlertAdapter;
import app.core.ApiClient;
import app.core.TrackerState;
import app.data.PlaceInfo;
import app.data.SelectionPanel;
import app.data.VehicleSelector;
import app.listener.LoadMoreListener;
import app.listener.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlertHistoryFragment extends Fragment {
    private Context context;
    private TrackerState dataStore;

    // finds the timesamp of 90 days ago
    private static final long recentCutoff = System.currentTimeMillis() / 1000 - 90 * 24 * 3600;

    /**
     * Panel listing every key of getAlertNames(), built in setupFilter; each change to its
     * selection rebuilds alertMask.
     */
    private SelectionPanel alertFilter;
    /**
     * Bitwise OR of the selected alert ids, so ids are expected to be single-bit flags. Live mode
     * overwrites it with getAlertMask() on every fetch.
     */
    private long alertMask = 0;

    private VehicleSelector assetSelector;
    /**
     * Asset ids sent with each request. The selector's confirmation sets them in historic mode,
     * and every live-mode fetch replaces them with getAssetIds(), so the list is null until one of
     * these happens.
     */
    private ArrayList assetIds;

    private View rootView;

    private View optionsView;
    private View emptyView;
    /**
     * Maps Long alert ids to display names; setupFilter casts each key to Long and each value to
     * String.
     */
    protected abstract HashMap getAlertNames();
    private AlertAdapter alertAdapter;

    private RecyclerView recyclerView;

    private TextView fromView, toView;

    /**
     * Request window in Unix seconds, where zero means unset. Live mode derives it and historic
     * mode takes it from the pickers.
     */
    private long fromTime = 0, toTime = 0; // in linux-timestamp
    /**
     * Width of the next live-mode window. showAlerts sets it to a week after fewer than 10 events
     * and to a day after more than 100; otherwise it stays as it is.
     */
    private int rangeSeconds = 86400;
    /**
     * Counts live-mode results that came back empty. It is reset only when live mode is switched
     * on, so each live session gets at most one automatic retry.
     */
    private int emptyRetries = 0;
    /**
     * The options menu shows its live-mode checkbox checked when this is false.
     */
    private boolean liveMode = true;

    private OnBackPressedCallback backCallback;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Back first closes whichever panel is open, the asset selector before the alert filter,
        // and only then leaves the screen.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(assetSelector.isShowing()) {
                    assetSelector.hide();
                } else if (alertFilter.isShowing()) {
                    alertFilter.hide();
                } else {
                    // Disabling first makes the dispatcher skip this callback, so the call below
                    // runs the default back action instead of landing here again.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };
        // Registered with this fragment as its lifecycle owner, so it is active only while the
        // fragment is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        backCallback.remove();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.activity_alert_history, container, false);

        context = getActivity();
        dataStore = TrackerState.getInstance();

        optionsView = rootView.findViewById(R.id.historyOptions);
        emptyView = rootView.findViewById(R.id.emptyView);
        fromView = (TextView)rootView.findViewById(R.id.fromDate);
        toView = (TextView)rootView.findViewById(R.id.toDate);

        // asset selection
        MaterialButton showAssetView = (MaterialButton)rootView.findViewById(R.id.clearButton);

        // The selector starts from the subclass's asset ids. A confirmed selection replaces
        // assetIds, which matters only for historic fetches because live mode reloads
        // getAssetIds().
        assetSelector = new VehicleSelector(context, rootView, getAssetIds(), true, false, null, new VehicleSelector.SelectionListener() {
            public void onVehicleToggled(int id) {}
            public void onSelectionConfirmed(final ArrayList idList)
            {
                assetIds = idList;
            }
        });

        showAssetView.setOnClickListener(view -> onClearSelection(view));

        // alert selection
        MaterialButton btnFilter = (MaterialButton)rootView.findViewById(R.id.btnFilter);
        // setupFilter needs rootView and context, so it must run after both are set above.
        setupFilter();
        btnFilter.setOnClickListener(view -> onApplyFilter(view));

        // date range selection
        AppCompatTextView calendarFrom = (AppCompatTextView) rootView.findViewById(R.id.calendarFrom);
        Drawable calendarIcon = AppCompatResources.getDrawable(context, R.drawable.calendar);
        calendarFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, calendarIcon, null);
        calendarFrom.setOnClickListener(view -> showFromPicker(view));

        AppCompatTextView calendarTo = (AppCompatTextView) rootView.findViewById(R.id.calendarTo);
        calendarIcon = AppCompatResources.getDrawable(context, R.drawable.calendar);
        calendarTo.setCompoundDrawablesWithIntrinsicBounds(null, null, calendarIcon, null);
        calendarTo.setOnClickListener(view -> showToPicker(view));

        // manual refresh
        MaterialButton refreshButton = (MaterialButton)rootView.findViewById(R.id.refreshBtn);
        refreshButton.setOnClickListener(view -> onRefreshClick(view));

        return rootView;
    }

    private void setupFilter()
    {
        HashMap names = getAlertNames();
        // The list keeps the map's iteration order, which a HashMap does not fix.
        ArrayList<Long> alertIds = new ArrayList<Long>(names.size());
        for(Map.Entry iter : (Set<Map.Entry>)names.entrySet())
            alertIds.add((Long)iter.getKey());

        alertFilter = new SelectionPanel(context, rootView, alertIds, true, new SelectionPanel.ItemActionListener() {
            public void onItemChecked(long id) {}
            public void onSelectionChanged(ArrayList selectedItems)
            {
                // The mask is rebuilt from scratch on each change: selecting ids 1, 4 and 8 gives
                // 13, and an empty selection gives 0.
                alertMask = 0;
                for(long iter:(ArrayList<Long>)selectedItems)
                    alertMask |= iter;
            }
        }, (id, hideLabel) -> lookupAlertName(names, id, hideLabel));
    }

    private static String lookupAlertName(HashMap names, long alertId, boolean hideLabel)
    {
        // The long id is boxed to Long for the lookup, matching the keys used in setupFilter; an
        // unknown id yields null.
        return hideLabel? "" : (String)names.get(alertId);
    }

    /**
     * Button handler for the missing-date dialog. The dialog closes itself on click, so nothing
     * more is done.
     */
    private static void dialogOkInvalidInput(DialogInterface dialog, int id)
    {

    }

    private static void dialogOkRangeInvalid(DialogInterface dialog, int id)
    {

    }

    private static void dialogOkFutureInvalid(DialogInterface dialog, int id)
    {

    }

    /**
     * One request per instance. onPreExecute shows a progress dialog on the UI thread,
     * doInBackground calls the API with the fragment's current window, assets and mask, and
     * onPostExecute either shows the server's error_msg or passes the data to showAlerts.
     */
    private class HistoryTask extends AsyncTask<Void, Void, JSONObject> {
        ProgressDialog progressDialog;

        private static void onErrorDismissed(DialogInterface dialog, int id)
        {

        }

        protected JSONObject doInBackground(Void... params)
        {
            return ApiClient.getAlertHistory(context, assetIds, fromTime, toTime, alertMask);
        }

        protected void onPostExecute(JSONObject json_obj)
        {
            super.onPostExecute(json_obj);
            try {
                JSONObject data = null;
                // A response with error set to true never reaches showAlerts, and the progress
                // dialog is hidden before the error dialog appears.
                if(json_obj.getBoolean("error")) {
                    progressDialog.hide();
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(json_obj.getString("error_msg"))
                            .setPositiveButton("OK", (dialog, id) -> onErrorDismissed(dialog, id))
                            .create()
                            .show();
                    return;
                } else {
                    data = json_obj.getJSONObject("data");
                }

                // data maps asset id strings to arrays of events.
                showAlerts(data);
                progressDialog.hide();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Retrieving history");
            progressDialog.show();
        }
    }

    private void fetchAlerts()
    {
        // Historic mode only validates here, because the window, assets and mask come from the
        // pickers and panels. Checks run in this order, and the first failure shows a dialog and
        // returns without a request.
        if(!liveMode)
        {
            if(fromTime <= 0l || toTime <= 0l) {
                new AlertDialog.Builder(context)
                        .setTitle("Invalid Input Values")
                        .setMessage("Please select FROM and TO date-time")
                        .setPositiveButton("OK", (dialog, id) -> dialogOkInvalidInput(dialog, id))
                        .create()
                        .show();
                return;
            }
            // Equal FROM and TO values pass this check.
            if(fromTime > toTime) {
                new AlertDialog.Builder(context)
                        .setTitle("Invalid Input Values")
                        .setMessage("TO date-time should be greater than FROM")
                        .setPositiveButton("OK", (dialog, id) -> dialogOkRangeInvalid(dialog, id))
                        .create()
                        .show();
                return;
            }
            long currentTime = System.currentTimeMillis() / 1000;
            if(fromTime > currentTime || toTime > currentTime) {
                new AlertDialog.Builder(context)
                        .setTitle("Invalid Input Values")
                        .setMessage("FROM and TO date-time should be less than the current date-time")
                        .setPositiveButton("OK", (dialog, id) -> dialogOkFutureInvalid(dialog, id))
                        .create()
                        .show();
                return;
            }
            if (assetIds == null || assetIds.size() == 0) {
                new AlertDialog.Builder(context)
                        .setTitle("Select Assets")
                        .setMessage("Please select at least one asset")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
                return;
            }
        }
        else
        {
            // Live mode pages backwards: the first fetch ends now, and each later one ends one
            // second before the previous start. Example with rangeSeconds 86400 and now at
            // 1000000: the first window is 913600 to 1000000, and the next is 827199 to 913599.
            if(toTime == 0l)
                toTime = System.currentTimeMillis() / 1000; // current time
            else
                toTime = fromTime - 1;

            fromTime = toTime - rangeSeconds;

            // Live fetches always use the subclass's current assets and mask, so any panel
            // selection is ignored.
            assetIds = getAssetIds();
            alertMask = getAlertMask();
        }

        HistoryTask historyTask = new HistoryTask();
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // queue behind other AsyncTasks.
        historyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showAlerts(JSONObject data)
    {
        // Hides the empty view before the list is rebuilt.
        emptyView.setVisibility(View.GONE);
        ArrayList<PlaceInfo> places = new ArrayList<PlaceInfo>();
        try
        {
            ArrayList<String> collect_keys = new ArrayList<String>();
            // remove assets without events
            Iterator<String> keys = data.keys();
            // count totals events across all assets and sets the next window size below.
            int count=0;
            while (keys.hasNext())
            {
                String key = keys.next();
                JSONArray jsonData = data.getJSONArray(key);
                if (jsonData.length() == 0)
                    collect_keys.add(key);
                else
                    count += jsonData.length();
            }

            // Example: 5 events widen the next window to 604800 s, 150 narrow it to 86400 s, and
            // 50 leave it unchanged. This also runs in historic mode, where the value is not used
            // for the window.
            if(count < 10)
                rangeSeconds = 24*7*3600;
            else if(count > 100)
                rangeSeconds = 24*3600;

            // An empty live result fetches the next older window once per session and returns
            // before the list is touched.
            if(count == 0 && liveMode) {
                ++emptyRetries;
                if(emptyRetries < 2)
                    fetchAlerts();
                return;
            }

            // Removal waits until the key iteration above has finished, because changing data
            // while its key iterator is in use could break that iteration.
            for (String key : collect_keys)
                data.remove(key);

            // Parallel lists with one slot per remaining asset: the next unread index, the asset's
            // event array and its display name. A slot is removed from all three once its array is
            // used up.
            ArrayList<Integer> events_indices = new ArrayList<Integer>();
            ArrayList<JSONArray> events_array = new ArrayList<JSONArray>();
            ArrayList<String> events_tag = new ArrayList<>();

            keys = data.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                events_indices.add(0);
                events_array.add(data.getJSONArray(key));
                // Each key must be an integer asset id known to TrackerState, which supplies the
                // name.
                events_tag.add(dataStore.getEntry(Integer.parseInt(key)).name);
            }

            // merge the per-asset lists, newest event first
            while(events_indices.size() > 0)
            {
                JSONObject currentObj;
                long highest_time = 0;
                int highest_index = 0;
                // Picks the asset whose next event is newest. Strict > keeps the earlier asset on
                // ties, and index 0 wins when every head timestamp is 0 or less. The result is
                // newest-first only when each per-asset array is itself newest-first.
                for(int i=0; i<events_indices.size(); i++)
                {
                    currentObj = events_array.get(i).getJSONObject(events_indices.get(i));
                    long event_time = currentObj.getLong("timestamp");
                    if(event_time > highest_time) {
                        highest_index = i;
                        highest_time = event_time;
                    }
                }

                int event_index = events_indices.get(highest_index);
                JSONArray event_items = events_array.get(highest_index);
                currentObj = event_items.getJSONObject(event_index);
                PlaceInfo alertInfo = new PlaceInfo();
                // PlaceInfo fields are reused as they stand: timestamp takes the alert type,
                // duration takes the event time in milliseconds, latitude takes the speed and
                // longitude takes the course.
                alertInfo.timestamp = currentObj.getLong("alert_type");
                alertInfo.duration = currentObj.getLong("timestamp") * 1000;
                alertInfo.label = events_tag.get(highest_index);

                // Events of this one alert type have no location. Their task, rem and unit go into
                // extras, and position stays null, so tapping them opens nothing.
                if(alertInfo.timestamp != 0x0000000004000000l)
                {
                    JSONObject latlng = currentObj.getJSONObject("latlng");
                    alertInfo.position = new LatLng(latlng.getDouble("lat"), latlng.getDouble("lng"));
                    alertInfo.latitude = currentObj.getDouble("speed");
                    alertInfo.longitude = currentObj.getDouble("course");
                    alertInfo.extras = currentObj.getJSONObject("extra");
                    // note is set only when the event has an address.
                    if(currentObj.has("address"))
                        alertInfo.note = currentObj.getString("address");
                }
                else {
                    alertInfo.extras = new JSONObject();
                    alertInfo.extras.put("task", currentObj.getString("task"));
                    alertInfo.extras.put("rem", currentObj.getLong("rem"));
                    alertInfo.extras.put("unit", currentObj.getInt("unit"));
                }

                places.add(alertInfo);

                // Advances this asset's cursor. Once it passes the last event, the asset leaves
                // all three lists, and the loop ends when none remain.
                event_index++;
                events_indices.set(highest_index, event_index);
                if(event_index >= event_items.length())
                {
                    events_indices.remove(highest_index);
                    events_array.remove(highest_index);
                    events_tag.remove(highest_index);
                }
            }
        }
        catch (JSONException e) {
            // Events merged before the failure are still shown below.
            e.printStackTrace();
        }

        // The list view and its tap handling are set up once, on the first result that gets this
        // far.
        if(recyclerView == null)
        {
            recyclerView = (RecyclerView)rootView.findViewById(R.id.list);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position)
                {
                    LatLng pt = alertAdapter.getItem(position).position;
                    if (pt == null)
                        return;
                    // Opens a Google Maps place view for the event's coordinates joined as
                    // lat,lng, for example 12.5,77.6.
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/" + pt.latitude+","+ pt.longitude)));
                }

                @Override
                public void onItemLongClick(View view, int position)
                {
                }
            }));
        }

        // A null adapter means a fresh list, either on first load or after a mode switch. Only a
        // live-mode adapter gets the load-more callback, which fetches the next older window.
        if(alertAdapter == null) {
            LoadMoreListener loadMoreListener = null;
            if(liveMode)
                loadMoreListener = index -> onAutoRefresh(index);

            alertAdapter = new AlertAdapter(context, places, loadMoreListener);
            recyclerView.setAdapter(alertAdapter);
        }
        else {
            // Live results are appended after the older list, while historic results replace it.
            // Once the window start is 90 days old or more, the adapter's loading flag is set
            // before appending.
            if(liveMode) {
                if (fromTime <= recentCutoff)
                    alertAdapter.setLoading(true);
                alertAdapter.addItems(places);
            } else
                alertAdapter.setItems(places);
        }
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The first load runs once the view exists; in the default live mode it covers the last
        // rangeSeconds up to now.
        fetchAlerts();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        // Clearing first leaves only this fragment's history_options items in the menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.menuMapView)
        {
            startActivity(new Intent(context, getDetailActivityClass()));
            return true;
        }
        else if(id == R.id.menuLiveMode) {
            // toggle live-mode value
            liveMode = item.isChecked();
            // A checked item means historic mode, so its old checked state becomes the new
            // liveMode and the check mark flips. The options bar is shown only outside live mode.
            item.setChecked(!liveMode);
            optionsView.setVisibility(liveMode? View.GONE : View.VISIBLE);

            // Dropping the adapter makes the next showAlerts build a new one, with or without
            // load-more, in place of the old list.
            alertAdapter = null;

            if(liveMode) {
                // Live mode restarts from now with a one-day window and a fresh empty-retry
                // allowance.
                emptyRetries = 0;
                rangeSeconds = 24 * 3600;
                toTime = fromTime = 0;
                fetchAlerts();
            } else {
                // Historic mode only fills the pickers' labels with a default window; nothing is
                // fetched until refresh is pressed.
                toTime = System.currentTimeMillis() / 1000; // current-time
                fromTime = toTime - 24 * 3600 / 2; // half a day back

                fromView.setText(ApiClient.formatDateTime(fromTime * 1000));
                toView.setText(ApiClient.formatDateTime(toTime * 1000));
            }
        }

        // Both handled items still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Keeps the checkbox in step with liveMode each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.menuLiveMode);
        if(item != null)
            item.setChecked(!liveMode);
    }

    private void onAutoRefresh(int position)
    {
        // The position does not affect the fetch, and outside live mode nothing happens.
        if(!liveMode)
            return;
        fetchAlerts();
    }

    private void onClearSelection(View v)
    {
        assetSelector.show();

        emptyView.setVisibility(View.VISIBLE);
    }

    private void onApplyFilter(View v)
    {
        alertFilter.show();
    }

    private void onFromTimePicked(TimePicker view, int hour, int minute)
    {
        // Adds the picked time to the local-midnight fromTime set by onFromDatePicked, which is
        // the only place this dialog is shown. In UTC the added seconds are hour*3600+minute*60,
        // whatever the device's zone. Example: 09:15 is 1970-01-01 09:15 UTC, or 33300 s.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.YEAR, 1970);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);

        fromTime += c.getTimeInMillis() / 1000;

        fromView.setText(ApiClient.formatDateTime(fromTime * 1000));
    }

    private void onFromDatePicked(TimePickerDialog timePickerDialog, DatePicker view, int year, int month, int dayOfMonth)
    {
        // Sets local midnight of the picked date in the device zone, with the 0-based month that
        // DatePicker gives. The millisecond field keeps its current value, but the division by
        // 1000 drops it, and the time picker then adds the hour and minute.
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        fromTime = c.getTimeInMillis() / 1000;

        timePickerDialog.show();
    }

    private void showFromPicker(View v)
    {
        // Both dialogs start at the current date and time, with the time picker in 12-hour view.
        // The time picker is built first so the date callback can show it, chaining date and then
        // time.
        final Calendar c = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, (view, hourOfDay, minute) -> onFromTimePicked(view, hourOfDay, minute),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year, monthOfYear, dayOfMonth) -> onFromDatePicked(timePickerDialog, view, year, monthOfYear, dayOfMonth),
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    private void onToTimePicked(TimePicker view, int hour, int minute)
    {
        // Adds hour*3600+minute*60 seconds, counted in UTC as in onFromTimePicked
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.YEAR, 1970);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);

        toTime += c.getTimeInMillis() / 1000;
        c.setTimeInMillis(toTime * 1000);

        toView.setText(ApiClient.formatDateTime(toTime * 1000));
    }

    private void onToDatePicked(TimePickerDialog timePickerDialog, DatePicker view, int year, int month, int dayOfMonth)
    {
        // Same as onFromDatePicked, but for toTime; onToTimePicked then adds the picked time.
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        toTime = c.getTimeInMillis() / 1000;

        timePickerDialog.show();
    }

    private void showToPicker(View v)
    {
        final Calendar c = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, (view, hourOfDay, minute) -> onToTimePicked(view, hourOfDay, minute),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (view, year, monthOfYear, dayOfMonth) -> onToDatePicked(timePickerDialog, view, year, monthOfYear, dayOfMonth),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    private void onRefreshClick(View v)
    {
        // Refresh takes the same path as every fetch: validation in historic mode, or the next
        // older window in live mode.
        fetchAlerts();
    }

    // implemented by subclasses
    protected abstract ArrayList<Integer> getAssetIds();
    /**
     * Mask used for every live-mode fetch, in the same OR-of-ids form that the filter panel
     * produces.
     */
    protected abstract long getAlertMask();
    /**
     * Activity opened by the map-view menu item.
     */
    protected abstract Class getDetailActivityClass();

}

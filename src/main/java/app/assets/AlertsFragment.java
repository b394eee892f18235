/*
 * Shows the user's service alerts in a list and reports the ones that were read back to the
 * server. When the view is created, LoadAlertsTask fetches the alerts off the main thread behind a
 * progress dialog, builds the adapter and attaches it. If the fetch fails or returns no data, a
 * snackbar shows a message instead. Tapping an unread alert marks it seen, queues its id in
 * selectedIds and opens a popup. The queue is sent by markSelectedRead when the mark-as-read item
 * is chosen and when the fragment stops.
 */
package app.assets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemListAdapter;
import app.core.ServerApi;
import app.core.TrackerState;
import app.data.DeviceInfo;
import app.listener.RecyclerItemClickListener;

import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.AlertPopupActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsFragment extends Fragment {
    private Context context;
    private RecyclerView recyclerView;
    private ItemListAdapter adapter;
    /**
     * Ids waiting to be reported as read. The list is synchronized because the tap and menu
     * handlers add to it on the main thread, while the server thread in markSelectedRead puts ids
     * back after a failure.
     */
    private final List selectedIds = Collections.synchronizedList(new ArrayList<>());
    private LoadAlertsTask loadTask;

    /**
     * Runs the server call on a new thread. It does nothing when no ids are queued. The ids queued
     * so far leave the queue for this call, and ids queued while it runs wait for the next one.
     * The count is applied only when the reply has no error flag; after a failed call the ids go
     * back to the queue for the next attempt.
     */
    private void markSelectedRead(){
        // Works on a copy, so the ids sent and the size used for the count stay fixed even while
        // the shared list changes.
        final ArrayList ids = new ArrayList(selectedIds);
        selectedIds.removeAll(ids);
        new Thread(new Runnable() {
            public void run() {
                if(ids.size() > 0) {
                    JSONObject result = ServerApi.markServiceMessagesRead(context, ids);
                    if (!result.optBoolean("error")){
                        TrackerState trackerState = TrackerState.getInstance();
                        synchronized (trackerState) {
                            // Subtracts the number of ids sent. The get and the set run under the
                            // shared state's lock, so two of these threads cannot interleave
                            // between them. With the count at 10 and 3 ids sent, it becomes 7.
                            trackerState.setUnseenAlertCount(trackerState.getUnseenAlertCount() - ids.size());
                        }
                    } else {
                        selectedIds.addAll(ids);
                    }
                }
            }
        }).start();
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AlertsFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items already in the menu, so only the entries of alerts_menu appear while
        // this fragment is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.alerts_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // Stored for the load task, whose progress dialog is built from it when the task is
        // created in onViewCreated, so it must be set here first.
        context = getActivity();

        View rl = inflater.inflate(R.layout.alerts_view, container, false);
        recyclerView = rl.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DeviceInfo item = adapter.getItem(position);
                // The active field holds the alert's read flag from the server, and only unread
                // alerts are marked in the adapter and queued. The popup opens for read and unread
                // alerts alike.
                if(!item.active) {
                    adapter.markSeen(position);
                    selectedIds.add(item.id);
                }
                Intent alertPopup = new Intent(context, AlertPopupActivity.class);
                alertPopup.putExtra("alert_title", item.name);
                alertPopup.putExtra("alert_text", item.code);
                alertPopup.putExtra("timestamp", item.timestamp);
                startActivity(alertPopup);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        return rl;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_mark_as_read){
            if(adapter != null){
                // Adds every unseen id to those queued by taps. The adapter stays null until the
                // load finishes, so the item is then handled without doing anything.
                selectedIds.addAll(adapter.collectUnseenIds());
                markSelectedRead();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sends the ids queued by taps when the fragment leaves the screen, so they reach the
        // server even if the menu item is never used.
        markSelectedRead();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        loadTask = new LoadAlertsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running has its dialog closed with the view and its result dropped.
        loadTask.cancel(false);
        loadTask.progressDialog.dismiss();
    }

    private class LoadAlertsTask extends AsyncTask<Void, Void, String>{
        /**
         * Built when the task is created, using the context set in onCreateView.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        /**
         * Returns null on success after replacing the adapter, or a message for the snackbar: "No
         * data" when the array is missing or empty. Entries that are not objects are skipped, and
         * missing fields fall back to the opt defaults.
         */
        private String parseAlerts(JSONArray data){
            if(data == null || data.length() == 0)return "No data";
            ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>(data.length());

            for(int i = 0; i < data.length(); i++){
                JSONObject obj = data.optJSONObject(i);
                if(obj == null)continue;
                DeviceInfo item = new DeviceInfo();
                item.id = obj.optInt("id");
                item.name = obj.optString("title");
                item.code = obj.optString("content");
                item.timestamp =obj.optLong("timestamp");
                item.active = obj.optBoolean("read");
                list.add(item);
            }
            // Assigned on the background thread and attached to the list only in showResult on the
            // main thread. From this point on, the menu handler treats the alerts as loaded.
            adapter = new ItemListAdapter(context, list);
            return null;
        }

        protected String fetchAlerts(Void... params){
            JSONObject result = ServerApi.getServiceMessages(context);
            // An error flag in the reply becomes a message with the server's error_msg appended.
            if (result.optBoolean("error")) {
                return "Error! " + result.optString("error_msg");
            } else{
                return parseAlerts(result.optJSONArray("data"));
            }
        }

        protected void showResult(String callResult){
            progressDialog.dismiss();
            // A null result means parsing succeeded and the adapter is ready; any text is an error
            // or no-data message.
            if(callResult != null){
                Snackbar.make(recyclerView, callResult, Snackbar.LENGTH_LONG).show();
            }else{
                recyclerView.setAdapter(adapter);
            }
        }

        protected String doInBackground(Void... params) {
            return fetchAlerts(params);
        }

        protected void onPostExecute(String callResult) {
            showResult(callResult);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }

}

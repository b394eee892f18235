/*
 * Shows the tracked assets as a list under six count cards: a total card and five status cards,
 * which also filter the list. Assets and their counts come from the TrackerState singleton, whose
 * entry map links each device id to a Booking. Tapping a row opens TrackActivity, and a long press
 * re-resolves that asset's address. Fresh data comes from AssetsUpdateService over a bound
 * Messenger. Once connected, the fragment registers replyMessenger and requests updates, and
 * UpdateHandler redraws the list on each reply. Menu items toggle per-user preferences, start or
 * stop auto refresh, open the map and switch the search between names and tags.
 */
package app.assets;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;
import com.jallalin.gps.gps.activities.TrackActivity;
import com.jallalin.gps.gps.services.AssetsUpdateService;
import com.google.android.material.card.MaterialCardView;

import app.adapter.DeviceAdapter2;
import app.core.JallalinApi;
import app.core.TrackerState;
import app.data.AssetSummary;
import app.data.Booking;
import app.data.Category;
import app.listener.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class AssetListFragment extends Fragment {

    private Context context;
    private View view;
    private RecyclerView recyclerView;
    private DeviceAdapter2 adapter;
    private SwipeRefreshLayout refreshLayout;
    private TrackerState assetStore;
    /**
     * Taken from the tracker state's getEntries in onCreateView. refreshView and the search look
     * up each device id from the device list here and cast the value to Booking.
     */
    private ConcurrentHashMap itemMap; //DEVICE_ID, BOOKING
    /**
     * Index 0 is the total card. Indexes 1 to 5 match the status values used by statusFilter and
     * JallalinApi.getStatusColor. counts and labels use the same indexes.
     */
    private final MaterialCardView[] cards = new MaterialCardView[6];
    private final TextView[] counts = new TextView[6];
    private final TextView[] labels = new TextView[6];
    /**
     * Set in onServiceConnected and cleared by disconnect. onRefresh checks it for null before
     * sending.
     */
    private Messenger serviceMessenger;
    /**
     * Set true by the bindService result in onStart and by onServiceConnected, and set false by
     * disconnect. onStop and the auto refresh toggle unbind only while it is true.
     */
    private boolean bound;
    private Intent serviceIntent;
    /**
     * 0 shows every asset, and 1 to 5 keep only bookings whose session status equals it. Any value
     * outside 1 to 5 filters like 0.
     */
    private int statusFilter = 0;
    private SharedPreferences prefs;
    /**
     * Copies of the per-user preferences show_address, show_hl_status and auto_refresh. They are
     * read in onCreateView and flipped from the menu.
     */
    private boolean showAddress, showHlStatus, autoRefresh;
    /**
     * Milliseconds, default 10000, stored as auto_refresh_interval. The menu dialog shows and
     * edits it in seconds.
     */
    private long refreshInterval;
    // true: the search matches tags instead of asset names
    private boolean searchTags = false;
    /**
     * Set only by the two-argument constructor. With -1, nothing opens, because onStart opens
     * tracking only for ids above 0.
     */
    private int trackAssetId = -1;
    private boolean openTrack = false;

    /**
     * Stores the tapped card index as the filter, then repaints the cards and rebuilds the list.
     * refreshView filters by status only, not by search text.
     */
    private void selectStatus(int selMode) {
        statusFilter = selMode;
        updateCardColors();
        refreshView();
    }

    /**
     * Card 0 takes the primary color and cards 1 to 5 their status color. The selected card is
     * filled with its color and has white text. The others are white, with text in their color.
     * For example, with statusFilter 3 only card 3 is filled.
     */
    private void updateCardColors() {
        int color;
        for (int i = 0; i < cards.length; i++) {
            if (i == 0) {
                color = getResources().getColor(R.color.colorPrimary);
            } else {
                color = JallalinApi.getStatusColor(context, i);
            }
            if (i == statusFilter) {
                cards[i].setCardBackgroundColor(color);
                counts[i].setTextColor(Color.WHITE);
                labels[i].setTextColor(Color.WHITE);
            } else {
                cards[i].setCardBackgroundColor(Color.WHITE);
                counts[i].setTextColor(color);
                labels[i].setTextColor(color);
            }
        }
    }

    /**
     * Needs view and assetStore, which onCreateView sets before calling this. After looking up the
     * six counts, labels and cards, it paints them, wires each card to its own index, and builds
     * the adapter over the full device list. refreshView then applies the current filter.
     */
    private void bindViews() {
        counts[0] = view.findViewById(R.id.assets_total_count);
        counts[1] = view.findViewById(R.id.assets_status_count_1);
        counts[2] = view.findViewById(R.id.assets_status_count_2);
        counts[3] = view.findViewById(R.id.assets_status_count_3);
        counts[4] = view.findViewById(R.id.assets_status_count_4);
        counts[5] = view.findViewById(R.id.assets_status_count_5);
        labels[0] = view.findViewById(R.id.assets_total_label);
        labels[1] = view.findViewById(R.id.assets_status_label_1);
        labels[2] = view.findViewById(R.id.assets_status_label_2);
        labels[3] = view.findViewById(R.id.assets_status_label_3);
        labels[4] = view.findViewById(R.id.assets_status_label_4);
        labels[5] = view.findViewById(R.id.assets_status_label_5);
        cards[0] = view.findViewById(R.id.assets_total_card);
        cards[1] = view.findViewById(R.id.assets_status_card_1);
        cards[2] = view.findViewById(R.id.assets_status_card_2);
        cards[3] = view.findViewById(R.id.assets_status_card_3);
        cards[4] = view.findViewById(R.id.assets_status_card_4);
        cards[5] = view.findViewById(R.id.assets_status_card_5);
        updateCardColors();
        for (int i = 0; i < cards.length; i++) {
            // A final copy of i, so each card's listener selects its own index rather than the
            // loop's last value.
            final int selStatus = i;
            cards[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectStatus(selStatus);
                }
            });
        }
        recyclerView = view.findViewById(R.id.assets_device_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // open tracking for the tapped asset
                int deviceId = adapter.getDeviceId(position);
                // The entry is read from the shared state by the device id that the adapter holds
                // at the tapped position.
                Booking booking = (Booking) assetStore.getEntry(deviceId);
                // skip assets without a route or that require a note
                if (booking.route == null || booking.noteRequired) {
                    return;
                }
                Intent i = new Intent(context, TrackActivity.class);
                i.putExtra("asset_id", adapter.getDeviceId(position));
                startActivity(i);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Kept final so the dialog callback, which runs after the user picks, still knows
                // which row was long pressed.
                final int itemPosition = position;
                CharSequence[] option = new CharSequence[1];
                option[0] = "Refresh Address";
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setItems(option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog has one option, so which is 0 for "Refresh Address".
                        switch (which) {
                            case 0:
                                refreshAddress(itemPosition);
                                break;
                        }
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        }));
        // The adapter starts with every device id. refreshView, called right after, replaces them
        // with the filtered ids.
        adapter = new DeviceAdapter2(context, assetStore.getDeviceList(), showAddress, showHlStatus);
        recyclerView.setAdapter(adapter);
        refreshView();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    /**
     * Calls resolveAddress with true for the asset under the long-pressed row, then redraws only
     * that row rather than the whole list.
     */
    private void refreshAddress(int position) {
        // resolve the address of the asset at this position again
        assetStore.getEntry(adapter.getDeviceId(position)).resolveAddress(context, true);
        adapter.notifyItemChanged(position);
    }

    /**
     * The total count is the size of the device list, and counts 1 to 5 come from the summary
     * returned by getOptions. The list is rebuilt only once an adapter exists. Each device id is
     * looked up in itemMap, and the booking's bookingId is kept when the filter is outside 1 to 5
     * or equals the booking's session status.
     */
    private void refreshView() {
        AssetSummary summary = assetStore.getOptions();
        counts[0].setText(String.valueOf(assetStore.getDeviceList().size()));
        counts[1].setText(String.valueOf(summary.count1));
        counts[2].setText(String.valueOf(summary.count2));
        counts[3].setText(String.valueOf(summary.count3));
        counts[4].setText(String.valueOf(summary.count4));
        counts[5].setText(String.valueOf(summary.count5));
        ArrayList itemList = new ArrayList<>();
        if (adapter != null) {
            ArrayList allList = assetStore.getDeviceList();
            Booking booking;
            for (Object deviceId : allList) {
                booking = (Booking) itemMap.get(((Integer) deviceId).intValue());
                // For example, filter 0 keeps every booking, while filter 2 keeps only bookings
                // whose session status is 2.
                if ((statusFilter < 1 || statusFilter > 5)
                        || (booking.session.status == statusFilter)) {
                    itemList.add(booking.bookingId);
                }
            }
            // Replaces the adapter's ids and redraws every row, since the kept set can change
            // anywhere.
            adapter.setDeviceIds(itemList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles events sent from {@link AssetsUpdateService}.
     */
    class UpdateHandler extends Handler {
        /**
         * Acts on msg.what. Codes 1 and 2 show a toast, redraw the list when the adapter exists
         * and stop the swipe spinner, and code 2 also unbinds. Code -1 opens LoginActivity and
         * finishes the host. Other codes go to Handler's default handling.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // update data
                    Toast.makeText(context, "Assets updated", Toast.LENGTH_LONG).show();
                    if (adapter != null) {
                        // refresh screen
                        refreshView();
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                case 2: // updated once, unbind afterwards
                    Toast.makeText(context, "Assets updated", Toast.LENGTH_LONG).show();
                    if (adapter != null) {
                        // refresh screen
                        refreshView();
                    }
                    // disconnect clears serviceMessenger and bound, so the next swipe binds the
                    // service again instead of sending a message.
                    disconnect(connection);
                    refreshLayout.setRefreshing(false);
                    break;
                case -1: // back to login
                    // The host is cast to GpsMainActivity to finish it, so this code expects that
                    // activity to host the fragment.
                    startActivity(new Intent(context, LoginActivity.class));
                    ((GpsMainActivity) context).finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Clears the menu before inflating gps_main, so its items are not added twice. The three check
     * marks read prefs, which onCreateView must already have set. The search view then filters the
     * list on every text change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gps_main, menu);
        MenuItem showAddressItem = menu.findItem(R.id.config_cmd_show_address);
        MenuItem showHlStatusItem = menu.findItem(R.id.config_cmd_show_hl_status);
        MenuItem autoRefreshItem = menu.findItem(R.id.config_cmd_auto_refresh);
        showAddressItem.setChecked(prefs.getBoolean("show_address", false));
        showHlStatusItem.setChecked(prefs.getBoolean("show_hl_status", false));
        autoRefreshItem.setChecked(prefs.getBoolean("auto_refresh", true));
        MenuItem searchItem = menu.findItem(R.id.config_cmd_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Name search keeps bookings whose name contains the query, ignoring case, and
                // that pass the status filter. For example, "ab" matches "Cab 1". Tag search is
                // described below. The ids found replace the adapter's list.
                ArrayList itemList = new ArrayList<>();
                if (adapter != null) {
                    Booking booking;
                    String label;
                    // substrLen drops names shorter than the query before the lowercase contains
                    // check, since such a name cannot contain it.
                    int substrLen = newText.length(), objId;
                    // Reads the filter once, so every booking in this pass is tested against the
                    // same status.
                    int statusFilter1 = statusFilter;
                    ArrayList allList = assetStore.getDeviceList();
                    for (Object deviceId : allList) {
                        objId = ((Integer) deviceId).intValue();
                        booking = (Booking) itemMap.get(objId);
                        if (! searchTags) {
                            label = booking.name;
                            // For example, query "TRUCK" with filter 0 keeps "Truck 7", but with
                            // filter 4 it is kept only if its session status is 4.
                            if ((substrLen <= label.length()) && (label.toLowerCase().contains(newText.toLowerCase()))
                                    && ((statusFilter1 < 1 || statusFilter1 > 5) || (booking.session.status == statusFilter1))) {
                                itemList.add(booking.bookingId);
                            }
                        } else {
                            // tag search
                            if (booking == null || booking.routes == null) {
                                continue;
                            }
                            // Tags must match the whole title, ignoring case. An empty query
                            // matches every tag. A booking is listed once, at its first matching
                            // tag.
                            for (Category category : (ArrayList<Category>) booking.routes) {
                                if ((newText.equals("") || category.title.equalsIgnoreCase(newText))
                                        && (!(1 <= statusFilter1 && statusFilter1 <= 5) || (booking.session.status == statusFilter1))) {
                                    itemList.add(booking.bookingId);
                                    break;
                                }
                            }
                        }
                    }
                    // Booking ids are passed as in refreshView. Any filter a card set before is
                    // replaced by this result.
                    adapter.setDeviceIds(itemList);
                    adapter.notifyDataSetChanged();
                }
                // true marks the text change as handled.
                return true;
            }
        });
    }

    /**
     * Creates the fragment so that it opens tracking for the given asset
     * when started.
     *
     * @param assetId the id of the asset to track
     * @param flag    whether tracking is opened on start
     */
    public AssetListFragment(int assetId, boolean flag) {
        super();
        trackAssetId = assetId;
        openTrack = flag;
    }

    /**
     * Leaves trackAssetId at -1 and openTrack false, so onStart opens no tracking.
     */
    public AssetListFragment() {
    }

    /**
     * The order is needed here. prefs comes from a file named after the username stored in the
     * JallalinGPS preferences, which gives each user their own settings. The swipe listener,
     * shared state, item map and status argument are then set before bindViews reads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        context = getActivity();
        view = inflater.inflate(R.layout.gps_asset_list, container, false);
        String userName = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", "");
        prefs = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
        showAddress = prefs.getBoolean("show_address", false);
        showHlStatus = prefs.getBoolean("show_hl_status", false);
        autoRefresh = prefs.getBoolean("auto_refresh", true);
        refreshInterval = prefs.getLong("auto_refresh_interval", 10000L);
        refreshLayout = view.findViewById(R.id.assets_swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN, Color.CYAN);
        // When bound, sends code 5 to the service if auto refresh is on, otherwise 6, and the
        // reply reaches UpdateHandler, which stops the spinner. When not bound, it binds and
        // starts the service, and onServiceConnected sends the request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (bound) {
                    if (serviceMessenger != null) {
                        Message msg;
                        try {
                            if (autoRefresh) {
                                msg = Message.obtain(null, 5);
                            } else {
                                msg = Message.obtain(null, 6);
                            }
                            serviceMessenger.send(msg);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // The intent is created once and reused, so onStop stops the same service this
                    // code started.
                    if (serviceIntent == null) {
                        serviceIntent = new Intent(context, AssetsUpdateService.class);
                    }
                    context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                    context.startService(serviceIntent);
                }
            }
        });
        assetStore = TrackerState.getInstance();
        itemMap = assetStore.getEntries();
        // The dashboard opens the list on the status of the pie slice tapped.
        if (getArguments() != null) {
            statusFilter = getArguments().getInt("status_filter", 0);
        }
        // With no entries yet, the spinner shows until an update message makes UpdateHandler clear
        // it.
        if (itemMap.size() == 0) {
            refreshLayout.setRefreshing(true);
        }
        // bindViews paints the cards from statusFilter, so the argument must be read before this
        // call.
        bindViews();
        return view;
    }

    /**
     * Hides the tag search toggle while the tracker state is not ready. Otherwise the item keeps
     * its menu default.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!assetStore.isReady()) {
            MenuItem filterItem = menu.findItem(R.id.config_cmd_flag_filter);
            if (filterItem != null) {
                filterItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item returns true, and any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.config_cmd_map_view) {
            MapFragment mapFrag = new MapFragment();
            FragmentManager fManager = getActivity().getSupportFragmentManager();
            // Pops the top back stack entry, then adds a new MapFragment to fragment_container as
            // its own back stack entry.
            fManager.popBackStack();
            fManager.beginTransaction().add(
                    R.id.fragment_container, mapFrag).addToBackStack(null).commit();
            return true;
        } else if (itemId == R.id.config_cmd_show_address) {
            // The new value inverts the stored preference, not the field, so the check mark
            // follows what is saved.
            showAddress = !prefs.getBoolean("show_address", false);
            prefs.edit().putBoolean("show_address", showAddress).apply();
            item.setChecked(showAddress);
            if (adapter != null) {
                adapter.setShowLocation(showAddress);
                adapter.notifyDataSetChanged();
            }
            return true;
        } else if (itemId == R.id.config_cmd_show_hl_status) {
            showHlStatus = !prefs.getBoolean("show_hl_status", false);
            prefs.edit().putBoolean("show_hl_status", showHlStatus).apply();
            item.setChecked(showHlStatus);
            if (adapter != null) {
                adapter.setShowSince(showHlStatus);
                adapter.notifyDataSetChanged();
            }
            return true;
        } else if (itemId == R.id.config_cmd_auto_refresh) {
            // The toggled value is saved before the dialog shows, so Cancel keeps auto refresh on
            // and only skips changing the interval.
            autoRefresh = !prefs.getBoolean("auto_refresh", true);
            prefs.edit().putBoolean("auto_refresh", autoRefresh).apply();
            item.setChecked(autoRefresh);
            // Switching on asks for an interval in seconds, shown from the stored milliseconds:
            // for example, 10000 shows as 10.0. Set with valid input, or Cancel, then binds and
            // starts the service. bound turns true only when onServiceConnected runs.
            if (autoRefresh) {
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                input.setText(String.valueOf(refreshInterval / 1000.0));

                new AlertDialog.Builder(context).setTitle("Refresh Interval(in seconds)")
                        .setView(input).setPositiveButton("Set",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String value = input.getText().toString();
                                // Accepts digits with an optional decimal part: "2.5" passes, but
                                // ".5" and an empty field do not. Invalid input only shows an
                                // error and leaves the interval and the service as they were.
                                if (!value.matches("\\d+(\\.\\d+)?")) {
                                    AlertDialog dialog;
                                    dialog = new AlertDialog.Builder(context)
                                            .setTitle("Invalid input!")
                                            .setMessage("Input must be a valid numeric only and " +
                                                    "should not be blank").create();
                                    dialog.show();
                                } else {
                                    // Seconds become milliseconds, truncated to a long: for
                                    // example, 2.5 gives 2500.
                                    refreshInterval = (long) (Double
                                            .parseDouble(value) * 1000.0);
                                    prefs.edit().putLong("auto_refresh_interval",
                                            refreshInterval).apply();
                                    if (serviceIntent == null) {
                                        serviceIntent = new Intent(context,
                                                AssetsUpdateService.class);
                                    }
                                    context.bindService(serviceIntent, connection,
                                            Context.BIND_AUTO_CREATE);
                                    context.startService(serviceIntent);
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (serviceIntent == null) {
                            serviceIntent = new Intent(context,
                                    AssetsUpdateService.class);
                        }
                        context.bindService(serviceIntent, connection,
                                Context.BIND_AUTO_CREATE);
                        context.startService(serviceIntent);
                    }
                }).create().show();
            } else if (bound) {
                // auto refresh turned off: unbind the service, if bound
                disconnect(connection);
            }
            return true;
        } else if (itemId == R.id.config_cmd_flag_filter) {
            // switch between name search and tag search
            searchTags = !searchTags;
            // The check mark mirrors searchTags. The choice is not saved to prefs, so each new
            // fragment starts with name search.
            item.setChecked(searchTags);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // When auto refresh is on, binds and starts the service and keeps the bind result in
        // bound. Then it opens tracking once for a fragment built with the two-argument
        // constructor.
        super.onStart();
        if (autoRefresh) {
            if (serviceIntent == null) {
                serviceIntent = new Intent(context, AssetsUpdateService.class);
            }
            bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            context.startService(serviceIntent);
        }
        // Tracking opens on the first start only, not again on returning from it.
        if (openTrack && (trackAssetId > 0)) {
            // Cleared before launching, so returning to this fragment does not open tracking
            // again.
            openTrack = false;
            Intent i = new Intent(context, TrackActivity.class);
            i.putExtra("asset_id", trackAssetId);
            startActivity(i);
        }
    }

    @Override
    public void onStop() {
        // Unbinds and stops the service only while bound. If auto refresh is off and nothing was
        // bound, the service is left as it is.
        if (bound) {
            disconnect(connection);
            context.stopService(serviceIntent);
        }
        super.onStop();
    }

    /**
     * Unbinds and clears the messenger and the flag. Afterwards onRefresh binds afresh and onStop
     * skips stopping the service.
     */
    private void disconnect(ServiceConnection conn) {
        context.unbindService(conn);
        serviceMessenger = null;
        bound = false;
    }

    /**
     * Used to monitor the connection status of the remoteService.
     */
    private ServiceConnection connection = new ServiceConnection() {
        // Sends code 4 with replyMessenger as replyTo, then code 3 when auto refresh is on or 6
        // when it is off, so the service's replies reach UpdateHandler. A RemoteException is
        // printed, and the connection stays marked as bound.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            bound = true;
            Message msg = Message.obtain(null, 4);
            msg.replyTo = replyMessenger;

            try {
                // register for messages from the remoteService
                serviceMessenger.send(msg);
                // request updates
                if (autoRefresh) {
                    serviceMessenger.send(Message.obtain(null, 3));
                } else {
                    serviceMessenger.send(Message.obtain(null, 6));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // no-op
        }
    };

    /**
     * Used to receive updates from the remoteService.
     */
    private final Messenger replyMessenger = new Messenger(new UpdateHandler());

}

/*
 * Drives a vehicle picker built from views inside the anchor view: a search field, a RecyclerView
 * list, and confirm, select-all and deselect-all buttons. The constructor fixes three parallel
 * lists: vehicle ids, their selected flags, and each entry's original index. setupViews builds
 * every listener without attaching it. show() attaches the listeners and binds the full lists to
 * the adapter, and hide() detaches them, so the picker reacts to input only between show and hide.
 * Search filtering hands the adapter reduced lists that keep the original index, which clicks and
 * the bulk buttons use to update the shared selected flags.
 */
package app.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.CheckableAdapter;
import app.core.TrackerState;
import app.listener.RecyclerItemClickListener;

public class VehicleSelector
{
    /**
     * vehicleIds, selectedStates and positions have equal length and share indexes. Entry i of
     * positions is i, so a filtered row can still reach its slot in selectedStates.
     */
    private final ArrayList vehicleIds;
    private ArrayList selectedStates;
    private final ArrayList positions;

    public interface SelectionListener
    {
        void onVehicleToggled(int pos);

        void onSelectionConfirmed(ArrayList<Integer> selectedIds);
    }

    private final Context context;
    private final View anchorView;

    private View root;
    /**
     * Set by show and hide; isShowing also checks the real view visibility.
     */
    private boolean visible;
    private EditText searchField;
    private RecyclerView recyclerView;

    private CheckableAdapter adapter;
    private View confirmButton;

    private View.OnClickListener confirmClick;
    private View extraButton;
    private View selectAllButton;
    private View.OnClickListener selectAllClick;
    private View deselectAllButton;
    private View.OnClickListener deselectAllClick;

    private TextWatcher searchWatcher;
    private RecyclerItemClickListener itemTouchListener;
    private final SelectionListener listener;
    private boolean colored;

    private final TrackerState dataSource;

    private boolean showSelection;

    /**
     * Uses no preselected ids, so every vehicle starts unselected.
     */
    public VehicleSelector(Context context, View anchorView, boolean showCheck, boolean colored, SelectionListener listener) {
        this(context, anchorView, showCheck, colored, null, listener);
    }

    /**
     * Passes null ids, so the list comes from TrackerState's report list.
     */
    public VehicleSelector(Context context, View anchorView, boolean showCheck, boolean colored, ArrayList preselected, SelectionListener listener) {
        this(context, anchorView, null, showCheck, colored, preselected, listener);
    }

    public VehicleSelector(Context context, View anchorView, ArrayList ids, boolean showCheck, boolean colored, ArrayList preselected, SelectionListener listener) {
        this.context = context;
        this.anchorView = anchorView;
        showSelection = showCheck;
        this.colored = colored;
        this.listener = listener;
        dataSource = TrackerState.getInstance();

        // A supplied list is used as given rather than copied, so later changes to it show up in
        // this selector.
        if(ids != null) {
            vehicleIds = ids;
        } else {
            vehicleIds = TrackerState.getInstance().getReportList();
        }

        SparseBooleanArray selected;

        // Preselected ids are stored in a sparse map so each vehicle's initial flag is a single
        // lookup below. Ids that are not in vehicleIds are ignored.
        if(preselected != null) {
            selected = new SparseBooleanArray(preselected.size());
            for(Integer id: (ArrayList<Integer>)preselected) {
                selected.append(id, true);
            }
        } else {
            selected = new SparseBooleanArray(0);
        }

        selectedStates = new ArrayList();
        positions = new ArrayList();
        for(int i = 0; i < vehicleIds.size(); i++) {
            // SparseBooleanArray.get returns false for ids it does not hold. Example: preselected
            // [7] with vehicleIds [3, 7] gives flags [false, true] and positions [0, 1].
            selectedStates.add(selected.get((Integer) vehicleIds.get(i)));
            positions.add(i);
        }

        // The views and listeners are prepared here, but nothing is attached until show().
        setupViews();
    }

    /**
     * Looks up every child view under anchorView and creates the listeners that show() attaches
     * and hide() removes.
     */
    private void setupViews() {
        root = anchorView.findViewById(R.id.vehicle_list);
        searchField = root.findViewById(R.id.text_search);

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Case-insensitive substring match on the name. An empty query matches every
                // vehicle that has a booking.
                String query = s.toString();
                ArrayList ids = new ArrayList();
                ArrayList states = new ArrayList();
                ArrayList positions = new ArrayList();
                int length = query.length();
                // Walk this selector's own list so indices line up with selectedStates and positions
                for(int i = 0; i < vehicleIds.size(); i++) {
                    Integer id = (Integer)vehicleIds.get(i);
                    Booking booking = (Booking) dataSource.getEntries().get(id);
                    if(booking != null) {
                        // A query longer than the name cannot be contained in it, so that name is
                        // skipped before lowercasing. Example: query "ab" matches "Cab", but
                        // "cabin" is skipped for the name "Cab".
                        if(length > booking.name.length()) {
                            continue;
                        }
                        if(booking.name.toLowerCase().contains(query.toLowerCase())) {
                            ids.add(booking.bookingId);
                            // The flag is copied from the shared list at filter time, together
                            // with the original index that clicks later use.
                            states.add(selectedStates.get(i));
                            positions.add(VehicleSelector.this.positions.get(i));
                        }
                    }
                }
                adapter.setData(ids, states, positions);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        recyclerView = root.findViewById(R.id.recycler_vehicles);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        itemTouchListener = new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Negative positions are ignored; only a real row is toggled.
                if(position < 0) {
                    return;
                }
                int id = adapter.getExtra(position);
                // getExtra's value is used as the index into selectedStates, so the toggle lands
                // on the same vehicle whether or not the list is filtered.
                selectedStates.set(id, !(Boolean)selectedStates.get(id));
                if(showSelection) {
                    adapter.setChecked(position, (Boolean)selectedStates.get(id));
                    adapter.notifyItemChanged(position);
                } else {
                    // In single-pick mode the picker closes first, and the listener then receives
                    // the row's entry id rather than an index.
                    int vid = adapter.getEntryId(position);
                    hide();
                    listener.onVehicleToggled(vid);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // Starts empty; show() supplies the real data each time the picker opens.
        adapter = new CheckableAdapter(context, new ArrayList(), null, null, false, false);

        confirmButton = root.findViewById(R.id.button_confirm);
        confirmClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects ids in vehicleIds order from every flag, including vehicles currently
                // hidden by the search filter. The picker is hidden before the listener runs.
                ArrayList selected = new ArrayList();
                for(int i = 0; i < selectedStates.size(); i++) {
                    if((Boolean)selectedStates.get(i)) {
                        selected.add(vehicleIds.get(i));
                    }
                }
                hide();
                listener.onSelectionConfirmed(selected);
            }
        };

        extraButton = root.findViewById(R.id.button_extra);
        selectAllButton = root.findViewById(R.id.button_select_all);
        selectAllClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter != null) {
                    // Only rows currently in the adapter are changed. Example: if the filter shows
                    // 2 of 5 vehicles, only those 2 flags become true and the other 3 keep their
                    // state.
                    for(int position = 0; position < adapter.getItemCount(); position++) {
                        int id = adapter.getExtra(position);
                        selectedStates.set(id, true);
                        adapter.setChecked(position, true);
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        };
        deselectAllButton = root.findViewById(R.id.button_deselect_all);
        deselectAllClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter != null) {
                    // Mirrors select-all: only the visible rows are cleared, through the same
                    // original index.
                    for(int position = 0; position < adapter.getItemCount(); position++) {
                        int id = adapter.getExtra(position);
                        selectedStates.set(id, false);
                        adapter.setChecked(position, false);
                        adapter.notifyItemChanged(position);
                    }
                }

            }
        };
    }

    /**
     * Clears the search while the watcher is still attached, so the adapter is refilled with every
     * vehicle that has a booking before the watcher is removed. All click handlers are then
     * detached so a hidden picker ignores input.
     */
    public void hide() {
        root.setVisibility(View.GONE);
        visible = false;

        searchField.setText("");
        searchField.removeTextChangedListener(searchWatcher);

        recyclerView.removeOnItemTouchListener(itemTouchListener);
        confirmButton.setOnClickListener(null);
        confirmButton.setClickable(false);
        selectAllButton.setOnClickListener(null);
        selectAllButton.setClickable(false);
        deselectAllButton.setOnClickListener(null);
        deselectAllButton.setClickable(false);
    }

    /**
     * True only when show() was the last call and the view is still actually visible.
     */
    public boolean isShowing() {
        return visible && root.getVisibility() == View.VISIBLE;
    }

    /**
     * Re-attaches everything hide removed and rebinds the full, unfiltered lists with the current
     * flags, so earlier selections carry over. The confirm and extra buttons appear only in
     * checkbox mode.
     */
    public void show() {
        searchField.addTextChangedListener(searchWatcher);

        recyclerView.addOnItemTouchListener(itemTouchListener);
        confirmButton.setOnClickListener(confirmClick);
        selectAllButton.setOnClickListener(selectAllClick);
        deselectAllButton.setOnClickListener(deselectAllClick);

        adapter.setCheckable(showSelection);
        adapter.setColored(colored);
        adapter.setData(vehicleIds, selectedStates, positions);

        recyclerView.setAdapter(adapter);

        if(showSelection) {
            confirmButton.setVisibility(View.VISIBLE);
            extraButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
            extraButton.setVisibility(View.GONE);
        }

        root.setVisibility(View.VISIBLE);
        visible = true;
        root.bringToFront();
    }


}

/*
 * Drives a list panel inside a parent view for picking items by long id, with a search field,
 * select-all, deselect-all and a delete action. The constructor copies the items, marks those
 * found in the optional selected list and records each item's index. setUp looks up the views and
 * builds every listener once; show attaches them and hands the lists to a DateAdapter, while hide
 * detaches them again. Click handlers use adapter.getId as the index into checkedStates, which is
 * ordered by original item position. Non-checkable panels close on the first tap and report
 * through onItemChecked; checkable panels report checked ids through onSelectionChanged from the
 * delete button.
 */
package app.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.R;
import app.adapter.DateAdapter;
import app.listener.RecyclerItemClickListener;

public class SelectionPanel {
    private final Context context;
    private final View parentView;
    /**
     * The full list; every search scans it from the start.
     */
    private final ArrayList items;
    /**
     * Filled once from items; searching builds new lists for the adapter and never changes this
     * one.
     */
    private final ArrayList filteredItems;
    /**
     * One flag per item in original order, shared by search, clicks and delete.
     */
    private final ArrayList checkedStates;
    /**
     * Holds index i at position i and is handed to the adapter with each list.
     */
    private final ArrayList positions;
    private final NameResolver nameResolver;
    private final ItemActionListener listener;
    private View panel;
    private boolean showing;
    private EditText searchField;
    private RecyclerView recyclerView;
    private TextWatcher searchWatcher;
    private RecyclerItemClickListener itemTouchListener;
    private DateAdapter adapter;
    private View deleteButton;
    private View.OnClickListener deleteClickListener;
    private View selectAllButton;
    private View.OnClickListener selectAllClickListener;
    private View deselectAllButton;
    private View.OnClickListener deselectAllClickListener;
    private boolean checkable;
    private boolean singleMode;
    private View actionIcon;

    public interface NameResolver {
        String resolveName(long id, boolean singleMode);
    }

    public interface ItemActionListener {
        void onItemChecked(long id);

        void onSelectionChanged(ArrayList ids);
    }

    public SelectionPanel(Context context, View parent, ArrayList items, boolean checkable, ArrayList selected, ItemActionListener listener, NameResolver nameResolver) {
        this.context = context;
        this.parentView = parent;
        this.checkable = checkable;
        this.listener = listener;
        this.items = items;
        this.filteredItems = new ArrayList();
        this.filteredItems.addAll(items);
        // Ids found in selected start checked and all others unchecked; a repeated id collapses to
        // one key.
        HashMap selectedMap = new HashMap(0);
        if (selected != null) {
            selectedMap = new HashMap(selected.size());
            // The list is read as boxed Long ids.
            for (long id : (ArrayList<Long>) selected) {
                selectedMap.put(id, true);
            }
        }
        this.checkedStates = new ArrayList();
        this.positions = new ArrayList();
        for (int i = 0; i < this.filteredItems.size(); i++) {
            Boolean checked = (Boolean) selectedMap.get(this.filteredItems.get(i));
            if (checked == null) {
                checked = false;
            }
            this.checkedStates.add(checked);
            this.positions.add(i);
        }
        this.nameResolver = nameResolver;
        setUp();
    }

    public SelectionPanel(Context context, View parent, ArrayList items, boolean checkable, ItemActionListener listener, NameResolver nameResolver) {
        this(context, parent, items, checkable, null, listener, nameResolver);
    }

    /**
     * singleMode is set after the delegated constructor has run setUp, which does not read it;
     * show reads it later. Nothing starts checked through this constructor.
     */
    public SelectionPanel(Context context, View parent, ArrayList items, boolean checkable, boolean singleMode, ItemActionListener listener, NameResolver nameResolver) {
        this(context, parent, items, checkable, null, listener, nameResolver);
        this.singleMode = singleMode;
    }

    private void setUp() {
        panel = parentView.findViewById(R.id.selection_panel);
        searchField = (EditText) panel.findViewById(R.id.edittext);
        searchWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();
                ArrayList newFilteredItems = new ArrayList();
                ArrayList newCheckedStates = new ArrayList();
                ArrayList newPositions = new ArrayList();
                int charCount = name.length();
                for (int i = 0; i < items.size(); i++) {
                    long item = (long) items.get(i);
                    String nameText = nameResolver.resolveName(item, false);
                    // The match is a case-insensitive substring, so "ab" matches "Cab". An empty
                    // query keeps every item, and items whose name resolves to null are always
                    // dropped.
                    if (nameText != null && charCount <= nameText.length() && nameText.toLowerCase().contains(name.toLowerCase())) {
                        newFilteredItems.add(item);
                        // Flags and positions are copied from the item's original index i so that
                        // filtered rows keep their state.
                        newCheckedStates.add((Boolean) checkedStates.get(i));
                        newPositions.add((Integer) positions.get(i));
                    }
                }
                adapter.updateData(newFilteredItems, newCheckedStates, newPositions);
                adapter.notifyDataSetChanged();
            }
        };
        this.recyclerView = (RecyclerView) this.panel.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.itemTouchListener = new RecyclerItemClickListener(this.context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A negative position means no row was hit, so the tap is ignored.
                if (position < 0) {
                    return;
                }
                int id = adapter.getId(position);
                // The flag flips even on a non-checkable panel, before it closes.
                checkedStates.set(id, !((Boolean) checkedStates.get(id)).booleanValue());
                if (!checkable) {
                    // The id is read before hide, and hide runs before the callback so the
                    // listener sees a closed panel.
                    long itemId = adapter.getTimestamp(position);
                    SelectionPanel.this.hide();
                    listener.onItemChecked(itemId);
                    return;
                }
                adapter.setSelected(position, ((Boolean) checkedStates.get(id)).booleanValue());
                adapter.notifyItemChanged(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        // Starts with an empty list; show replaces the data before the adapter is attached.
        adapter = new DateAdapter(new ArrayList(), null, null, false, nameResolver);
        deleteButton = panel.findViewById(R.id.delete);
        deleteClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList deleteArray = new ArrayList();
                // Scans every item, so checked items hidden by the current search are reported
                // too.
                for (int i = 0; i < checkedStates.size(); i++) {
                    if ((Boolean) checkedStates.get(i)) {
                        long item = (long) filteredItems.get(i);
                        deleteArray.add(item);
                    }
                }
                SelectionPanel.this.hide();
                listener.onSelectionChanged(deleteArray);
            }
        };
        actionIcon = panel.findViewById(R.id.action_icon);
        selectAllButton = panel.findViewById(R.id.select_all);
        selectAllClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (adapter != null) {
                    // Only rows the adapter currently shows, meaning items matching the search,
                    // are changed.
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        int id = adapter.getId(i);
                        checkedStates.set(id, true);
                        adapter.setSelected(i, true);
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        };
        deselectAllButton = panel.findViewById(R.id.deselect_all);
        deselectAllClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (adapter != null) {
                    // Same index mapping as select-all, clearing instead of setting.
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        int id = adapter.getId(i);
                        checkedStates.set(id, false);
                        adapter.setSelected(i, false);
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        };
    }

    public void hide() {
        panel.setVisibility(View.GONE);
        showing = false;
        // The text is cleared while the watcher is still attached, so the watcher runs once with
        // an empty query before it is removed.
        searchField.setText("");
        searchField.removeTextChangedListener(searchWatcher);
        recyclerView.removeOnItemTouchListener(itemTouchListener);
        deleteButton.setOnClickListener(null);
        deleteButton.setClickable(false);
        selectAllButton.setOnClickListener(null);
        selectAllButton.setClickable(false);
        deselectAllButton.setOnClickListener(null);
        deselectAllButton.setClickable(false);
    }

    public boolean isShowing() {
        // Both the flag and the view's visibility must agree, so a panel hidden by other code
        // reports false.
        return this.showing && this.panel.getVisibility() == View.VISIBLE;
    }

    public void show() {
        searchField.addTextChangedListener(searchWatcher);
        recyclerView.addOnItemTouchListener(itemTouchListener);
        deleteButton.setOnClickListener(deleteClickListener);
        selectAllButton.setOnClickListener(selectAllClickListener);
        deselectAllButton.setOnClickListener(deselectAllClickListener);
        adapter.setShowSeconds(singleMode);
        adapter.setSelectable(checkable);
        // The full lists are passed, so a filter from an earlier search is not reapplied on show.
        adapter.updateData(filteredItems, checkedStates, positions);
        recyclerView.setAdapter(adapter);
        // The delete button and action icon appear only on a checkable panel.
        if (checkable) {
            deleteButton.setVisibility(View.VISIBLE);
            actionIcon.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);
        }
        panel.setVisibility(View.VISIBLE);
        showing = true;
        // Raises the panel above its siblings so it draws on top.
        panel.bringToFront();
    }
}

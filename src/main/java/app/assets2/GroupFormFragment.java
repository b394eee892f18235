/*
 * Lists the server's asset groups and lets the user add, edit or delete a group, or assign assets
 * to one, through a bottom sheet that holds either a name and description form or an asset field.
 * A row click or the add button sets `mode` and `selected`, then updateView shows the matching
 * panel and expands the sheet. Saving builds key and value pairs from the form, and GroupSaveTask
 * sends them to the server call that `mode` picks. Groups arrive page by page through
 * GroupLoadTask, which appends to `items` and advances `page`. Collapsing the sheet resets mode,
 * selection and form, so that collapse ends each operation.
 */
package app.assets2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.adapter.SelectionAdapter;
import app.core.ServerApi;
import app.core.TrackerState;
import app.data.Booking;
import app.data.Category;
import app.data.SelectionPanel;
import app.data.VehicleSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State in these fields is shared between UI callbacks and the background tasks below, which read
 * `mode`, `selected`, `page` and `items` when they run rather than when they are created.
 */
public class GroupFormFragment extends Fragment {
    /**
     * Shared singleton, used to gate the add button on a flag and to turn asset ids into Booking
     * entries whose names are shown.
     */
    private TrackerState appData;
    private Context context;

    //define views
    private FloatingActionButton fab;
    private RecyclerView list;
    /**
     * Registered in onCreate and removed in onDestroy so it does not outlive the fragment.
     */
    private OnBackPressedCallback backCallback;
    private View.OnClickListener itemClickListener;
    /**
     * updateView shows either the assets panel or the form panel with its footer, never both.
     */
    private View formPanel, assetsPanel, formFooter;
    /**
     * assetsInput shows asset names as text, but its tag holds the ArrayList<Integer> of ids, and
     * the tag is what submitForm sends.
     */
    private EditText assetsInput, nameInput, descriptionInput;
    private View panel;
    private TextView title;
    private BottomSheetBehavior sheet;
    /**
     * Null until the asset picker is first opened; the back handler checks for null before asking
     * it.
     */
    private VehicleSelector picker;
    private SelectionPanel pager;

    //define variables
    private int page = 1;
    /**
     * Copied from the server's last_page flag of the most recent page and handed to the adapter
     * with the list.
     */
    private boolean lastPage;
    /**
     * Accumulates Category rows across pages; parseGroups creates it when null, so setting it to
     * null starts a fresh list.
     */
    private ArrayList items;
    private SelectionAdapter adapter;
    /**
     * Keys match the field names the server uses in its "errors" object, which lets showErrors
     * find the input to mark.
     */
    private final Map inputViews = new HashMap<String, EditText>();
    /**
     * One of the MODE_* values; it picks the panel updateView shows, the fields submitForm sends
     * and the server call GroupSaveTask makes.
     */
    private int mode = MODE_NONE;
    /**
     * Row the current operation acts on; it is unset in add mode and cleared when the sheet
     * collapses.
     */
    private Category selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity, used as context for dialogs, server calls and the layout manager.
        context = getActivity();
        appData = TrackerState.getInstance();

        //listen for back press events
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back presses are consumed in order: close the picker, then collapse the sheet,
                // and only then leave.
                if(picker != null && picker.isShowing())
                    picker.hide();
                else if(sheet.getState() != BottomSheetBehavior.STATE_COLLAPSED)
                    sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                else {
                    // Disabling first makes the forwarded onBackPressed skip this callback instead
                    // of calling it again.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };

        //add to back press dispatcher
        requireActivity().getOnBackPressedDispatcher().addCallback(backCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //reference to fragment views
        View view = inflater.inflate(R.layout.asset_group_list, container, false);

        //get the list of groups
        list = view.findViewById(R.id.list1);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Must be assigned before the load task starts, because parseGroups passes this listener
        // to the adapter it builds.
        itemClickListener = view1 -> onItemClick(view1);
        // The first load runs at once with `page` at 1; list rows appear when parseGroups posts
        // the adapter to the UI thread.
        new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //form panel
        formPanel = view.findViewById(R.id.l1);
        nameInput = view.findViewById(R.id.f1);
        formFooter = view.findViewById(R.id.l4);
        descriptionInput = view.findViewById(R.id.f2);

        //asset assignment panel
        assetsPanel = view.findViewById(R.id.l2);
        assetsInput = view.findViewById(R.id.f3);
        assetsInput.setOnClickListener(view1 -> openAssetPicker(view1));

        //enable add group if allowed
        fab = view.findViewById(R.id.fab);
        // Without the flag the add button is hidden and has no click handler.
        if(appData.hasFlag(333))
            fab.setOnClickListener(view1 -> onAddClick(view1));
        else
            fab.setVisibility(View.GONE);

        //save record
        ExtendedFloatingActionButton saveButton = view.findViewById(R.id.b6);
        saveButton.setOnClickListener(view1 -> onSaveClick(view1));

        //get form title
        title = view.findViewById(R.id.t6);

        //get the bottomsheet view
        sheet = BottomSheetBehavior.from(view.findViewById(R.id.sheet));
        // Only the collapsed state resets the operation; any other state hides the add button
        // while the sheet is open.
        sheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    mode = MODE_NONE;
                    selected = null;
                    clearForm();
                    fab.setVisibility(View.VISIBLE);
                } else
                    fab.setVisibility(View.GONE);
            }
        });

        //bind views to name attributes
        inputViews.put("name", nameInput);
        inputViews.put("description", descriptionInput);
        inputViews.put("assets", assetsInput);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //remove back press callbacks
        backCallback.remove();
    }

    //handle specific items in the list
    private void onItemClick(View view) {
        // Rows carry tags: an R.id.selectBtn tag means edit and an R.id.removeBtn tag means
        // delete, each holding the position. Otherwise the view's plain tag is the position and
        // opens asset assignment, so it is checked last.
        if(view.getTag(R.id.selectBtn) != null) {
            //shows edit form
            int pos = (int)view.getTag(R.id.selectBtn);
            // Kept in `selected` so updateView, fillForm and GroupSaveTask can use the row after
            // this method returns.
            selected = adapter.getItem(pos);

            //update mode and proceed
            mode = MODE_EDIT;
            // Edit falls through to updateView, which fills the form from `selected`.
            title.setText("Edit " + selected.title);

        } else if(view.getTag(R.id.removeBtn) != null) {
            //confirm, then delete the record from server
            int pos = (int)view.getTag(R.id.removeBtn);
            selected = adapter.getItem(pos);

            //update mode
            mode = MODE_DELETE;
            // Delete does not open the sheet; the group is removed only when the user taps Yes and
            // runDelete starts the task.
            new AlertDialog.Builder(context)
                    .setTitle("Confirm")
                    .setMessage("Are you sure want to delete?")
                    .setPositiveButton("Yes", (di, which) -> runDelete(di, which))
                    .setNegativeButton("Cancel", null)
                    .create().show();
            // Returning here skips updateView, so the sheet stays collapsed during a delete.
            return;
        } else {
            //show the assets form
            int pos = (int)view.getTag();
            selected = adapter.getItem(pos);

            //update mode
            title.setText("Add assets to " + selected.title);
            mode = MODE_ASSET_ASSIGN;

            //load assets if assets were not found
            if(selected.items == null) {
                // A group's asset ids are fetched once and cached in selected.items; passing true
                // makes the task call updateView after a successful fetch, so the sheet opens only
                // once the ids are there.
                new AssetLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }

        //show sheet
        updateView();
    }

    /**
     * The dialog arguments are not used; the task reads the group from `selected`.
     */
    private void runDelete(DialogInterface di, int which) {
        new GroupDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openAssetPicker(View view) {
        showAssetPicker();
    }

    //add button
    private void onAddClick(View view) {
        // No row is selected here, and updateView skips fillForm in add mode, so the form shows
        // whatever clearForm left, which is empty after a collapse.
        mode = MODE_ADD;
        title.setText(R.string.btn_add_asset_group);
        updateView();
    }

    //save button
    private void onSaveClick(View view) {
        submitForm();
    }

    //update the fields on the layout
    private void updateView() {
        // Edit and assignment modes call fillForm on `selected`, so `selected` must be set before
        // either of them reaches this method.
        if(mode == MODE_ASSET_ASSIGN) {
            assetsPanel.setVisibility(View.VISIBLE);
            formPanel.setVisibility(View.GONE);
            formFooter.setVisibility(View.GONE);
        } else {
            assetsPanel.setVisibility(View.GONE);
            formPanel.setVisibility(View.VISIBLE);
            formFooter.setVisibility(View.VISIBLE);
        }

        //populate the form with data
        if(mode != MODE_ADD)
            fillForm(selected);
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Returns true when the field is empty, which means invalid, and marks it with an error and
     * focus; an empty name gives true and stops submitForm.
     */
    private boolean validateRequired(EditText view) {
        if((view.getText() == null) || view.getText().toString().isEmpty()) {
            view.setError("This field is required");
            view.requestFocus();
            return true;
        }
        return false;
    }

    //fill form
    private void fillForm(Category c) {
        // Null title or subtitle become empty text instead of the word "null".
        setTextOrEmpty(nameInput, c.title);
        setTextOrEmpty(descriptionInput, c.subtitle);

        //get the assets assigned to group
        StringBuilder builder = new StringBuilder();
        // Ids with no local entry are skipped, so the text may name fewer assets than the tag
        // holds; for ids 4 and 7 with names A and B the text is "A  B  ".
        if(c.items != null) {
            for(int id: (ArrayList<Integer>) c.items) {
                Booking b = appData.getEntry(id);
                if(b != null) {
                    builder.append(b.name);
                    builder.append("  ");
                }
            }
        }

        //update the assets assigned
        assetsInput.setText(builder.toString());
        // The tag holds the same list as c.items, so a save without using the picker sends the
        // group's current assets.
        assetsInput.setTag(c.items);
    }

    //null on empty
    private String emptyToNull(Object v) {
        // Both an empty string and the text "null", which optString can give for a JSON null, are
        // treated as no value.
        if(v == null || v.equals("null") || v.equals("")) {
            return null;
        }
        return String.valueOf(v);
    }

    private void setTextOrEmpty(EditText textField, String value) {
        textField.setText(value == null ? "" : value);
    }

    //clear form inputs
    private void clearForm() {
        // Clearing the tag as well keeps a later operation from sending asset ids left over from
        // an earlier group.
        EditText[] arr = new EditText[] {nameInput, descriptionInput, assetsInput};
        for(EditText input : arr) {
            input.setText("");
        }
        assetsInput.setTag(null);
    }

    //show the asset picker
    private void showAssetPicker() {
        // This local uses the same singleton as the field.
        final TrackerState appData = TrackerState.getInstance();
        // A new picker is built on each opening, with the group's cached ids passed in as the
        // current selection.
        picker = new VehicleSelector(context,
                requireView(),
                true, false, selected.items,
                new VehicleSelector.SelectionListener() {
            @Override
            public void onVehicleToggled(int position) {

            }

            // The confirmed ids replace both the text and the tag; selected.items changes only
            // after GroupSaveTask succeeds.
            @Override
            public void onSelectionConfirmed(ArrayList<Integer> selections) {
                //update the assets chosen
                StringBuilder builder = new StringBuilder();
                for(int id : selections) {
                    Booking b = appData.getEntry(id);
                    builder.append(b.name);
                    builder.append(" ");
                }

                //update the assets input
                assetsInput.setText(builder.toString());
                assetsInput.setTag(selections);
            }
        });

        picker.show();
    }

    //submit the data to the server
    private void submitForm() {
        //validate the form first to ensure required fields are met
        if(mode == MODE_ADD || mode == MODE_EDIT) {
            // Only add and edit need a name; asset assignment sends no name field.
            if(validateRequired(nameInput))
                return;
        }

        //proceed to submit the data
        List data = new ArrayList<Pair<String, Object>>();

        //basic add or edit fields
        if(mode == MODE_ADD || mode == MODE_EDIT) {
            // Description is sent even when empty, as an empty string.
            data.add(new Pair<String, Object>("name", nameInput.getText().toString()));
            data.add(new Pair<String, Object>("description", descriptionInput.getText().toString()));
        }

        //extra asset assignment fields
        if(mode == MODE_ASSET_ASSIGN) {
            // The tag holds the group's assets, or the picker's choice. Each id becomes its own
            // "assets" pair, so the key repeats once per asset.
            ArrayList<Integer> arr = assetsInput.getTag() != null ? (ArrayList<Integer>)assetsInput.getTag() : new ArrayList<Integer>();
            // For a tag of [3, 9] this adds ("assets", 3) then ("assets", 9); an empty or missing
            // tag adds nothing, so the request carries no assets.
            for(Integer id: arr)
                data.add(new Pair<String, Object>("assets", id));
        }

        //proceed with the submission
        new GroupSaveTask(data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //downloads the assets of a particular group
    private class AssetLoadTask extends AsyncTask<Void, Void, String> {
        //views
        private final ProgressDialog progressDialog;

        //vars
        private boolean reloadOnSuccess;

        /**
         * reloadOnSuccess decides whether a successful fetch ends by opening the sheet through
         * updateView.
         */
        AssetLoadTask(boolean reloadOnSuccess) {
            this.progressDialog = new ProgressDialog(context);
            this.reloadOnSuccess = reloadOnSuccess;
        }

        @Override
        protected String doInBackground(Void... args) {
            //download the data
            int gid = selected.categoryId;
            // Runs off the UI thread and reads `selected` at that moment, so it must still be the
            // clicked row.
            JSONObject resp = ServerApi.getAssetGroupAssets(context, gid);
            // With the error flag set, the server's message becomes the result that onPostExecute
            // shows.
            if(resp.optBoolean("error")) {
                return resp.optString("error_msg");
            }

            //proceed to read the assets assigned
            JSONArray arr = resp.optJSONArray("data");
            if(arr == null) {
                return "Error! could not get data";
            }

            //update the items associated with the setup
            selected.items = new ArrayList<>();
            // The cache is rebuilt from scratch, and each entry's "id" is stored, or 0 when the
            // key is missing; once filled, later clicks on this row skip the fetch.
            for(int i = 0; i < arr.length(); i++) {
                selected.items.add(arr.optJSONObject(i).optInt("id"));
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            //show the progress bar
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Any non-null result is shown and the sheet stays closed.
            progressDialog.hide();
            //display any message from background operation
            if(result != null) {
                Snackbar.make(fab, result, Snackbar.LENGTH_LONG).show();
                return;
            }

            //show the sheet if required
            if(reloadOnSuccess)
                updateView();
        }
    }

    //loads groups from the backend
    private class GroupLoadTask extends AsyncTask<Void, Void, String> {
        //views
        private final ProgressDialog progressDialog;

        /**
         * A new task is made for every page, since an AsyncTask runs only once.
         */
        GroupLoadTask() {
            progressDialog = new ProgressDialog(context);
        }

        /**
         * Requests the current `page`; on a server error it returns before `page` or `items`
         * change, so the next load asks for the same page again.
         */
        protected String fetchPage(Void... args) {
            JSONObject resp = ServerApi.getAssetGroups(context, page);
            if(resp.optBoolean("error")) {
                return resp.optString("error_msg");
            }
            // Stored before parsing so the adapter calls below see this page's flag.
            lastPage = resp.optBoolean("last_page");

            //proceed to parse the data locally
            parseGroups(resp.optJSONArray("data"));
            return null;
        }

        @Override
        protected String doInBackground(Void... args) {
            return fetchPage(args);
        }

        /**
         * A null data array returns before `page` advances or the adapter updates, so the list on
         * screen stays as it was.
         */
        private void parseGroups(JSONArray jsonArray) {
            if(items == null) {
                items = new ArrayList<>();
            }
            if(jsonArray == null) {
                return;
            }

            // Each object adds one Category with no assets yet; after the loop `page` goes up by
            // one, for example from 1 to 2.
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = jsonArray.optJSONObject(i);
                if(o != null) {
                    int id = o.optInt("id", 0);
                    String title = emptyToNull(o.optString("name"));
                    String desc = emptyToNull(o.optString("desc"));

                    //save the object here
                    items.add(new Category(id, title, desc, null));
                }
            }

            //increment page number
            page++;

            //reload the data locally
            if(adapter == null) {
                //load for page 1
                adapter = new SelectionAdapter(context, items, lastPage, (position) -> new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                // The adapter is built once, with a callback that starts another GroupLoadTask for
                // the next page; later pages go through refreshAdapter.
                adapter.setClickListener(itemClickListener);
                // parseGroups runs in doInBackground, so work on the views is posted to the UI
                // thread.
                requireActivity().runOnUiThread(() -> showAdapter());
            } else
                requireActivity().runOnUiThread(() -> refreshAdapter());
        }

        private void showAdapter() {
            list.setAdapter(adapter);
        }

        private void refreshAdapter() {
            // Passing `items` again lets the adapter take a fresh list after a reset to null.
            adapter.setItems(items, lastPage);
        }

        @Override
        protected void onPreExecute() {
            //show the progress bar
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Results from load, delete and save tasks are shown in a snackbar anchored on the add
            // button.
            progressDialog.hide();
            //display any message from background operation
            if(result != null)
                Snackbar.make(fab, result, Snackbar.LENGTH_LONG).show();
        }
    }

    //deletes a particular group
    private class GroupDeleteTask extends AsyncTask<Void, Void, String> {
        //views
        private final ProgressDialog progressDialog;

        GroupDeleteTask() {
            progressDialog = new ProgressDialog(context);
        }

        /**
         * The row leaves the local list only after the server confirms the delete; the adapter is
         * told in onPostExecute on the UI thread.
         */
        protected String deleteInBackground(Void... args) {
            int id = selected.categoryId;
            JSONObject resp = ServerApi.deleteAssetGroup(context, id);
            if(resp.optBoolean("error")) {
                return resp.optString("error_msg");
            }

            // Removes the object held in `selected` from the list.
            items.remove(selected);
            return null;
        }

        @Override
        protected String doInBackground(Void... args) {
            return deleteInBackground(args);
        }

        @Override
        protected void onPreExecute() {
            //show the progress bar
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.hide();
            //display any message from background operation
            if(result == null) {
                adapter.setItems(items, lastPage);
                result = "Success! Group deleted";
            }

            Snackbar.make(fab, result, Snackbar.LENGTH_LONG).show();
        }
    }

    //handles the saving async task
    private class GroupSaveTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;
        /**
         * The Pair list built by submitForm, sent unchanged to whichever server call `mode`
         * selects.
         */
        private final List groupData;

        private GroupSaveTask(List data) {
            this.progressDialog = new ProgressDialog(context);
            this.groupData = data;
        }

        /**
         * `mode` and `selected` are read when the task runs on its background thread.
         */
        protected String saveInBackground(Void... args) {
            //save based on mode
            JSONObject resp;
            if(mode == MODE_ADD)
                resp = ServerApi.addAssetGroup(context, groupData);
            else if(mode == MODE_EDIT) {
                int id = selected.categoryId;
                resp = ServerApi.editAssetGroup(context, id, groupData);
            } else if(mode == MODE_ASSET_ASSIGN) {
                int id = selected.categoryId;
                resp = ServerApi.assignAssetsToGroup(context, id, groupData);
            } else {
                // MODE_NONE and MODE_DELETE end here without a request.
                return "Invalid request, try again!";
            }

            //handle the error message
            if(resp.optBoolean("error")) {
                // Field errors are posted to the UI thread because setError touches views; the
                // overall message is still returned for the snackbar.
                JSONObject errors = resp.optJSONObject("errors");
                if(errors != null) {
                    //show errors
                    requireActivity().runOnUiThread(() -> showErrors(errors));
                }

                return resp.optString("error_msg");
            }
            return null;
        }

        @Override
        protected String doInBackground(Void... args) {
            return saveInBackground(args);
        }

        /**
         * Keys with no matching input are ignored; each matching field gets its message and focus,
         * so the last matching key ends up focused.
         */
        private void showErrors(JSONObject errs) {
            Iterator<String> keys = errs.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                if(inputViews != null) {
                    EditText field = (EditText) inputViews.get(key);
                    if(field != null) {
                        field.setError(errs.optString(key));
                        field.requestFocus();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            //show the progress bar
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the sheet is collapsed; assignment copies the saved ids from the tag into
            // selected.items so reopening shows them without a fetch, while add and edit reload
            // the list.
            progressDialog.hide();
            //display any message from background operation
            if(result == null) {
                //collapse the sheet
                sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                //update data for add or edit
                if(mode != MODE_ADD && mode != MODE_EDIT) {
                    if(mode == MODE_ASSET_ASSIGN)
                        selected.items = (ArrayList<Integer>)assetsInput.getTag();
                } else {
                    //reload the list from the first page after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //reset page
                            page = 1;
                            lastPage = false;
                            items = null;
                            new GroupLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 1000);
                }
                result = "Success! group saved";
            }
            Snackbar.make(fab, result,Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Modes are only compared for equality; a new fragment starts in MODE_NONE.
     */
    private static final int MODE_ADD = 1, MODE_EDIT = 2, MODE_DELETE = 3, MODE_NONE=0, MODE_ASSET_ASSIGN=5;
}

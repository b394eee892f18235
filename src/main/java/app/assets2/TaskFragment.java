/*
 * Lists maintenance schedule rows page by page and lets the user add, edit or delete one through a
 * form in a bottom sheet. Pages are fetched from GpsApi on a single-thread executor, then appended
 * to items on the main thread, which also creates or refreshes the RowAdapter; the adapter's end
 * callback asks for the next page. Tapping a row fills the form and sets mode, which submitForm
 * and saveRemote read to choose an add or an edit request, while collapsing the sheet puts mode
 * back to IDLE and clears the form. Each form EditText shows text while its tag holds the value
 * that is sent, set by pickers, text watchers or fillForm. Task names for the picker are loaded
 * into tasks the first time the form enters add or edit mode.
 */
package app.assets2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.adapter.RowAdapter;
import app.core.AppUtils;
import app.core.TrackerState;
import app.data.GpsApi;
import app.data.MaintenanceSchedule;
import app.data.SelectionPanel;
import app.data.VehicleSelector;
import app.listener.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskFragment extends Fragment
{
    private Context context;
    private TrackerState trackerState;
    private androidx.activity.OnBackPressedCallback backCallback;

    private RecyclerView recyclerView;
    private RowAdapter adapter;
    /**
     * Rows shown by the adapter; null until the first page arrives and again after a successful
     * save, so appendTasks starts a fresh list.
     */
    private ArrayList items;
    /**
     * Number of the next page to fetch; appendTasks advances it after each page that carries a
     * data array, so the first load asks for page 1 and leaves it at 2.
     */
    private int page = 1;
    private boolean lastPage;

    private View formContainer;
    private TextView titleView;
    private BottomSheetBehavior sheet;
    private FloatingActionButton addButton;
    private ExtendedFloatingActionButton saveButton;
    private FloatingActionButton deleteButton;

    private VehicleSelector assetPicker;
    private MaintenanceSchedule selectedTask;
    /**
     * Maps the keys used in server error objects to their form fields so onSaveDone can mark the
     * field each error names.
     */
    private final Map fieldsByKey = new HashMap();
    private EditText assetsField;
    private EditText unitField;
    private EditText intervalField;
    private EditText thresholdField;
    private EditText lastField;

    /**
     * Package-private, like tasks, because TaskSelector writes the picked task's name and id into
     * it.
     */
    EditText taskField;
    /**
     * Set by setMode and, after a refused delete, directly by onDeleteDone; submitForm and
     * saveRemote read it to pick the required fields and the request.
     */
    private int mode = IDLE;
    // 0 = idle, 1 = add, 2 = edit, 3 = delete
    ArrayList tasks;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Back handling goes step by step: an open vehicle picker closes first, then an open sheet
        // collapses, and only then does the press go to the activity.
        backCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (assetPicker != null && assetPicker.isShowing()) {
                    assetPicker.hide();
                } else if (sheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    // Disabling first keeps the activity's own back handling from calling this
                    // callback again in a loop.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

        context = requireActivity();
        trackerState = TrackerState.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.assets2_task_layout, viewGroup, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A view built again shows the rows loaded so far.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // The tapped row is kept in selectedTask because the delete and edit requests
                // later read its id.
                selectedTask = adapter.getRow(index);
                // formContainer is shown only by onAddClick; an edit does not require assetsField.
                setFormVisible(false);
                boolean openSheet = false;
                if (trackerState.hasFlag(420)) {
                    titleView.setText("Edit " + selectedTask.vehicle.name + " " + selectedTask.task.name);
                    // switch mode to edit operation
                    setMode(EDIT);
                    openSheet = true;
                } else {
                    saveButton.setVisibility(View.GONE);
                }
                if (trackerState.hasFlag(421)) {
                    deleteButton.setTag(selectedTask);
                    deleteButton.setVisibility(View.VISIBLE);
                    openSheet = true;
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                // Without either flag the tap only hides the save button and leaves the sheet
                // where it is.
                if (openSheet) {
                    fillForm(selectedTask);
                    sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onItemLongClick(View view, int i) {

            }
        }));

        // The first page loads as soon as the view is built. The adapter is attached once the data
        // arrives, or above when it was made for an earlier view.
        loadPageAsync();

        taskField = view.findViewById(R.id.task);
        taskField.setOnClickListener(v -> openTaskPicker(view, v));

        unitField = view.findViewById(R.id.unit);
        unitField.setOnClickListener(v -> onUnitClick(v));

        intervalField = view.findViewById(R.id.interval);
        intervalField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke converts the text into the selected unit's value and keeps it in
                // the field's tag.
                applyFieldValue(intervalField, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        thresholdField = view.findViewById(R.id.threshold);
        thresholdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFieldValue(thresholdField, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lastField = view.findViewById(R.id.last);
        lastField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // unit 2 fills this field through the date picker
                if (validateRequired(unitField) || (int) unitField.getTag() != 2)
                    applyFieldValue(lastField, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        formContainer = view.findViewById(R.id.formContainer);
        assetsField = view.findViewById(R.id.assetsField);
        assetsField.setOnClickListener(v -> onAssetsClick(v));

        addButton = view.findViewById(R.id.addButton);
        // Without flag 419 there is no add button and no way into add mode.
        if (trackerState.hasFlag(419)) {
            addButton.setOnClickListener(v -> onAddClick(v));
        } else {
            addButton.setVisibility(View.GONE);
        }

        saveButton = view.findViewById(R.id.saveTaskButton);
        saveButton.setOnClickListener(v -> onSaveClick(v));

        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));

        titleView = view.findViewById(R.id.title);
        sheet = BottomSheetBehavior.from(view.findViewById(R.id.sheet));
        sheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float v) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing from any path, whether back, a finished save or delete, or a swipe,
                // resets mode and empties the form, so the next opening starts clean.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    setMode(IDLE);
                    deleteButton.setVisibility(View.GONE);
                    clearFields();
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
        });

        // Keys match the names the server uses in its error object; a key missing here is ignored
        // in onSaveDone.
        fieldsByKey.put("assets", assetsField);
        fieldsByKey.put("task", taskField);
        fieldsByKey.put("unit", unitField);
        fieldsByKey.put("interval", intervalField);
        fieldsByKey.put("threshold", thresholdField);
        fieldsByKey.put("last", lastField);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        backCallback.remove();
    }

    private void openAssetPicker() {
        // Vehicles chosen earlier sit in the field's tag, so reopening the picker starts with them
        // selected.
        ArrayList vehicleIds = null;
        if (assetsField.getTag() != null)
            vehicleIds = (ArrayList) assetsField.getTag();

        assetPicker = new VehicleSelector(
                context,
                requireView(),
                true, false,
                vehicleIds,
                new VehicleSelector.SelectionListener() {

                    @Override
                    public void onVehicleToggled(int vehicleId) {

                    }

                    @Override
                    public void onSelectionConfirmed(ArrayList vehicleIds) {
                        // The names are joined with a space after each, so ids [3, 7] read as the
                        // two vehicle names followed by a trailing space, while the tag keeps the
                        // id list that submitForm sends.
                        StringBuilder newText = new StringBuilder();
                        for(int vehicleId: (ArrayList<Integer>) vehicleIds)
                            newText.append(trackerState.getEntry(vehicleId).name).append(" ");

                        assetsField.setText(newText.toString());
                        assetsField.setTag(vehicleIds);
                    }
                });
        assetPicker.show();
    }

    private void onAssetsClick(View v)
    {
        openAssetPicker();
    }

    // MAINTENANCE TASK
    private void openTaskPicker(View view, View focus)
    {
        // tasks stays null until loadOptionsRemote receives a data array, so an early tap or a
        // failed load only shows a message.
        if (tasks == null) {
            Snackbar.make(addButton, "No tasks to show", Snackbar.LENGTH_LONG).show();
        }
        else {
            // The panel works with long ids, so each int task id is widened; the label callback
            // maps an id back to its name and gives null when none matches.
            ArrayList entries = new ArrayList();
            for (MaintenanceSchedule.TaskInfo task: (ArrayList<MaintenanceSchedule.TaskInfo>) tasks) {
                entries.add((long) task.id);
            }
            new SelectionPanel(context, view, entries, false,
                    new TaskSelector(this),
                    (id, selected) -> {
                        for (MaintenanceSchedule.TaskInfo task: (ArrayList<MaintenanceSchedule.TaskInfo>) tasks) {
                            if (task.id == id) {
                                return task.name;
                            }
                        }
                        return null;
                    }).show();
        }
    }

    // OPERATION ON
    private void onUnitClick(View v)
    {
        // The index chosen in the list is used directly as the unit code, so unitNames must be
        // ordered by unit value.
        new AlertDialog.Builder(context)
                .setTitle("Select One")
                .setItems(MaintenanceSchedule.unitNames, (dialog, which) -> onUnitSelected(dialog, which))
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void onUnitSelected(DialogInterface dialog, int which)
    {
        // Choosing the unit already set does nothing, which keeps the values typed for it; a
        // different unit clears them, since they were converted for the old unit.
        if (unitField.getTag() == null || ((int) unitField.getTag()) != which) {
            unitField.setText(MaintenanceSchedule.unitNames[which]);
            unitField.setTag(which);
            configureFields(which);
        }
    }

    private void configureFields(int unit)
    {
        EditText[] fields = {
                intervalField, thresholdField, lastField
        };
        // Setting empty text also runs each field's watcher, which marks the emptied field as
        // required.
        for(EditText field : fields) {
            field.setText(null);
            field.setTag(null);
        }
        // For unit 2 the last value is a date: typing is blocked and a tap opens the date picker,
        // while any other unit takes the value as typed text.
        switch (unit) {
            case 2:
                lastField.setClickable(false);
                lastField.setFocusable(false);
                lastField.setFocusableInTouchMode(false);
                lastField.setCursorVisible(false);
                lastField.setOnClickListener(v -> showDatePicker(v));
                break;
            default:
                lastField.setClickable(true);
                lastField.setFocusable(true);
                lastField.setFocusableInTouchMode(true);
                lastField.setCursorVisible(true);
                lastField.setOnClickListener(null);
        }
    }

    private void showDatePicker(View v) {
        // The picker opens on the date already held in the tag, or on today when none is set.
        final Calendar calendarValue = Calendar.getInstance();
        if (lastField.getTag() != null)
            calendarValue.setTimeInMillis((long) lastField.getTag());

        new DatePickerDialog(
                context,
                (view, year, month, day) -> onDateSet(view, year, month, day),
                calendarValue.get(Calendar.YEAR),
                calendarValue.get(Calendar.MONTH),
                calendarValue.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    private void onDateSet(DatePicker picker, int year, int month, int day) {
        Calendar calendarValue = Calendar.getInstance();
        // The day is set to local midnight, and the same millis give both the shown text and the
        // tag.
        calendarValue.set(year, month, day, 0, 0 , 0);
        lastField.setText(AppUtils.formatDateWithSeparator(calendarValue.getTimeInMillis(), "/"));
        lastField.setTag(calendarValue.getTimeInMillis());
    }

    private void applyFieldValue(EditText sender, String text)
    {
        // An emptied field loses its value and gets the required mark, so a stale tag cannot be
        // submitted.
        if (validateRequired(sender)) {
            sender.setTag(null);
            return;
        }
        if (validateRequired(unitField)) {
            new AlertDialog.Builder(context)
                    .setTitle("Warning")
                    .setMessage("Please select 'Based On' first.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();

            // Clearing the text runs this watcher again with empty text, which takes the first
            // branch and just drops the tag.
            sender.setText(null);
            sender.setTag(null);
            return;
        }
        // The unit code set by onUnitSelected or fillForm picks how MaintenanceSchedule.toMillis
        // reads the text.
        int unit = (int) unitField.getTag();
        long value = MaintenanceSchedule.toMillis(unit, text);
        sender.setTag(value);
    }


    private void onAddClick(View btnAdd)
    {
        setFormVisible(true);
        // A fresh schedule object replaces any row selected before, so no earlier row id is
        // carried into the add.
        selectedTask = new MaintenanceSchedule();
        setMode(ADD);
        titleView.setText(R.string.add_task);
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onSaveClick(View btnSave)
    {
        submitForm();
    }

    private void onDeleteClick(View btnDelete)
    {
        // The mode becomes DELETE only once confirmed, so a cancelled dialog keeps the edit.
        new AlertDialog.Builder(context)
                .setTitle("Confirm")
                .setMessage("Are you sure want to delete?")
                .setPositiveButton("Yes", (d, i) -> onDeleteConfirmed(d, i))
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void onDeleteConfirmed(DialogInterface d, int w)
    {
        setMode(DELETE);
        deleteTaskAsync();
    }

    private void onReachEnd(int scrollState)
    {
        loadPageAsync();
    }

    private static final int IDLE = 0;
    private static final int ADD = 1;
    private static final int EDIT = 2;
    private static final int DELETE = 3;

    private void setMode(int operation)
    {
        mode = operation;
        // The task list is fetched only when the form is opened for add or edit and nothing has
        // been loaded yet.
        if (mode == ADD || mode == EDIT) {
            saveButton.setVisibility(View.VISIBLE);
            if (tasks == null || tasks.size() == 0)
                loadOptionsAsync();
        }
        // The delete button shows only in DELETE mode with flag 421; every other mode hides it.
        if (mode == DELETE && trackerState.hasFlag(421)) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void setFormVisible(boolean visible)
    {
        formContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFieldText(EditText field, String text)
    {
        field.setText(text == null ? "" : text);
        // A filled field drops the required mark that configureFields left on it.
        field.setError(null);
    }

    private void clearFields()
    {
        EditText[] fields = {
                assetsField, taskField, unitField, intervalField, thresholdField, lastField
        };
        // Text is cleared before the error because emptying a watched field puts the required mark
        // back on it.
        for(EditText field : fields) {
            field.setText("");
            field.setError(null);
            field.setTag(null);
        }
    }

    private void onSaveDone(ProgressDialog progress, String error, JSONObject errors)
    {
        // On success the list is reloaded from page 1 so an added or edited row shows in server
        // order; on failure the sheet stays open with the entered values.
        progress.hide();
        String message;
        if (error == null) {
            // reset for reload
            page = 1;
            lastPage = false;
            items = null;
            loadPageAsync();
            sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            message = "Success! operation completed";
        } else {
            message = error;
            // set form errors, if any
            if (errors != null) {
                // Each error key that names a form field puts its message on that field; the last
                // field matched ends up with focus.
                Iterator keys = errors.keys();
                while(keys.hasNext()) {
                    String key = (String) keys.next();
                    EditText editText = (EditText) fieldsByKey.get(key);
                    if (editText != null) {
                        editText.setError(errors.optString(key));
                        editText.requestFocus();
                    }
                }
            }
        }
        Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
    }

    private void onDeleteDone(ProgressDialog progress, String error)
    {
        progress.hide();
        String message;
        if (error == null) {
            // The row leaves items here, on the main thread, so this pushes the shorter list to the
            // adapter.
            items.remove(selectedTask);
            adapter.setRows(items, lastPage);
            adapter.notifyDataSetChanged();
            sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            message = "Success! task deleted";
        } else {
            // A refused delete leaves the row in place, so the form goes back to editing it.
            mode = EDIT;
            message = error;
        }
        Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
    }

    private void onOptionsLoaded(ProgressDialog progress, String error)
    {
        // A failed load still hides the progress dialog; tasks then stays as loadOptionsRemote
        // left it.
        progress.hide();
        if (error != null) {
            Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
        }
    }

    private void onPageLoaded(ProgressDialog progress, String error)
    {
        // The progress dialog is hidden whether or not the page loaded, and any error is shown as
        // a snackbar.
        progress.hide();
        if (error != null) {
            Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the main thread, where the adapter reads items.
     */
    private void appendTasks(JSONArray taskArray)
    {
        // The list is created before the null check so the adapter always gets a list, even when a
        // page has no data array.
        if (items == null)
            items = new ArrayList();
        if (taskArray == null)
            return;
        for(int index = 0; index < taskArray.length(); index ++) {
            MaintenanceSchedule task = MaintenanceSchedule.fromJson(taskArray.optJSONObject(index));
            // Entries that fromJson turns into null are skipped, so a page can add fewer rows than
            // it holds.
            if (task != null)
                items.add(task);
        }
        // The page count moves on only when a data array arrived, so a failed fetch retries the
        // same page.
        page ++;
        if (adapter == null) {
            // attach adapter to recycler view
            adapter = new RowAdapter(context, items, lastPage, pos -> onReachEnd(pos));
            attachAdapter();
        } else {
            // refresh adapter state
            refreshAdapter();
        }
    }

    private void attachAdapter() {
        recyclerView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        adapter.setRows(items, lastPage);
    }

    private void fillForm(MaintenanceSchedule row)
    {
        // Each tag is set after its text because setting the text runs the watcher, which would
        // otherwise leave a tag converted from the shown text instead of the row's stored value.
        setFieldText(taskField, row.task.name);
        taskField.setTag(row.task.id);

        setFieldText(unitField, row.getUnitText());
        unitField.setTag(row.unit);
        // The last field takes the row's unit's input mode; the fields it empties are filled below.
        configureFields(row.unit);

        setFieldText(intervalField, row.getIntervalText());
        intervalField.setTag(row.interval);

        setFieldText(thresholdField, row.getThresholdText());
        thresholdField.setTag(row.threshold);

        setFieldText(lastField, row.getLastText());
        lastField.setTag(row.last);
    }

    /**
     * Returns true when the field is empty, marking it as required and focusing it, so callers
     * treat true as a failed check.
     */
    private boolean validateRequired(EditText view) {
        if (view.getText() == null || view.getText().toString().isEmpty()) {
            view.setError("This field is required");
            view.requestFocus();
            return true;
        }
        return false;
    }

    private void submitForm() {
        // Only ADD and EDIT have required fields; in any other mode the form goes on to
        // saveRemote, which rejects the request.
        EditText[] requiredFields = new EditText[0];
        if (mode == ADD) {
            requiredFields = new EditText[] {
                assetsField, taskField, unitField, intervalField, thresholdField, lastField
            };
        } else if (mode == EDIT) {
            requiredFields = new EditText[] {
                taskField, unitField, intervalField, thresholdField, lastField
            };
        }

        // The first empty field stops the submit, so only that field gets the required mark.
        for(EditText view : requiredFields)
            if (validateRequired(view))
                return;

        List arguments = new ArrayList();
        if (mode == ADD) {
            // Each chosen vehicle id becomes its own assets pair, so ids [3, 7] send assets=3 and
            // assets=7.
            ArrayList vehicleIds = assetsField.getTag() != null ? (ArrayList) assetsField.getTag() : new ArrayList();
            for(int vehicleId : (ArrayList<Integer>) vehicleIds) {
                arguments.add(new Pair("assets", String.valueOf(vehicleId)));
            }
        }
        // These casts rely on the tags set by the pickers, watchers or fillForm; the Fg pairs send
        // the text as shown beside each converted value.
        arguments.add(new Pair("task", String.valueOf((int) taskField.getTag())));
        arguments.add(new Pair("unit", String.valueOf((int) unitField.getTag())));
        arguments.add(new Pair("interval", String.valueOf((long) intervalField.getTag())));
        arguments.add(new Pair("intervalFg", intervalField.getText().toString()));
        arguments.add(new Pair("threshold", String.valueOf((long) thresholdField.getTag())));
        arguments.add(new Pair("thresholdFg", thresholdField.getText().toString()));
        arguments.add(new Pair("last", String.valueOf((long) lastField.getTag())));
        arguments.add(new Pair("lastFg", lastField.getText().toString()));
        submitInBackground(arguments);
    }

    private void submitInBackground(List arguments)
    {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Processing");
        progress.show();

        // Each request runs on a new single-thread executor, and the result returns to the main
        // thread through a Handler.
        Executors.newSingleThreadExecutor().execute(() -> saveRemote(arguments, progress));
    }

    private void saveRemote(List arguments, ProgressDialog progress)
    {
        // The mode is read once, so the request matches the mode that was set when the save began.
        int op = mode;
        JSONObject result = null;
        String error = null;
        JSONObject errors = null;
        if (op == ADD) {
            result = GpsApi.addAssetMt(context, arguments);
        }
        else if (op == EDIT) {
            result = GpsApi.editAssetMt(context, selectedTask.id, arguments);
        } else {
            error = "Invalid request, try again!";
        }
        // Transport failures give a null result from the GpsApi calls that the null check allows
        // for; only an error flag in the reply fills the message and the field errors.
        if (result != null && result.optBoolean("error")) {
            errors = result.optJSONObject("errors");
            error = result.optString("error_msg", "");
        }
        String message = error;
        JSONObject errorNames = errors;
        new Handler(Looper.getMainLooper()).post(() -> onSaveDone(progress, message, errorNames));
    }

    private void deleteTaskAsync()
    {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Processing");
        progress.show();

        Executors.newSingleThreadExecutor().execute(() -> deleteRemote(progress));
    }

    private void deleteRemote(ProgressDialog progress)
    {
        // The id comes from the row selected when it was tapped, which is the row onDeleteDone
        // later removes from items.
        JSONObject result = GpsApi.bulkDeleteAssetMts(context, selectedTask.id);
        String error = null;
        if (result.optBoolean("error")) {
            error = result.optString("error_msg");
        }
        String message = error;
        new Handler(Looper.getMainLooper()).post(() -> onDeleteDone(progress, message));
    }

    private void loadPageAsync()
    {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Processing");
        progress.show();

        Executors.newSingleThreadExecutor().execute(() -> loadPageRemote(progress));
    }

    private void loadPageRemote(ProgressDialog progress)
    {
        JSONObject result = GpsApi.fetchAssetMts(context, page);
        String error = null;
        if (result.optBoolean("error")) {
            error = result.optString("error_msg");
        }
        String message = error;

        // The page is added on the main thread, where the adapter reads the list.
        new Handler(Looper.getMainLooper()).post(() -> {
            // lastPage is set before appendTasks so the adapter gets the new end-of-list flag
            // together with the new rows.
            lastPage = result.optBoolean("last_page");
            appendTasks(result.optJSONArray("data"));
            onPageLoaded(progress, message);
        });
    }

    private void loadOptionsAsync()
    {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Processing");
        progress.show();

        Executors.newSingleThreadExecutor().execute(() -> loadOptionsRemote(progress));
    }

    private void loadOptionsRemote(ProgressDialog progress)
    {
        JSONObject result = GpsApi.fetchMtTasks(context);
        String error = null;
        if (result.optBoolean("error")) {
            error = result.optString("error_msg");
        }
        String message = error;

        JSONArray taskArray = result.optJSONArray("data");
        if (taskArray != null) {
            // The list is replaced only when the reply has a data array, so an error reply keeps
            // any tasks loaded before; entries that are not objects are skipped.
            tasks = new ArrayList();
            for (int x = 0; x < taskArray.length(); x++) {
                JSONObject task = taskArray.optJSONObject(x);
                if (task != null) {
                    tasks.add(new MaintenanceSchedule.TaskInfo(
                            task.optInt("id"),
                            task.optString("name"))
                    );
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> onOptionsLoaded(progress, message));
    }
}

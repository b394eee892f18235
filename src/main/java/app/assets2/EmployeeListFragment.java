/*
 * Shows a paged list of drivers fetched from GpsApi and, through a bottom sheet, lets the user
 * view, add, edit, assign vehicles to, relieve or rejoin, and delete one. Every network call runs
 * on a fresh single-thread executor behind a ProgressDialog. Its result is posted back to the main
 * thread, where the list, the adapter and the views are changed. The field requestType is set only
 * by setFormState and decides which panel and buttons are visible, which inputs validateAndSubmit
 * requires and which GpsApi call performRequest makes. Collapsing the sheet resets the state to
 * none and clears the form.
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
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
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

import app.R;
import app.core.AppUtils;
import app.core.TrackerState;
import app.adapter.DetailAdapter;
import app.data.Driver;
import app.data.GpsApi;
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

public class EmployeeListFragment extends Fragment {
    /**
     * These are values of requestType. The bare numbers 2, 6 and 7 are also passed to
     * setFormState: 2 shows the details panel, 6 takes the rejoin path, and 7 matches no branch,
     * so every panel and action button stays hidden.
     */
    private static final int REQUEST_NONE = 0;
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_EDIT = 3;
    private static final int REQUEST_ASSIGN = 4;
    private static final int REQUEST_RELIEVE = 5;
    private RecyclerView recyclerView;
    private DetailAdapter adapter;
    private FloatingActionButton addButton;
    private ExtendedFloatingActionButton saveButton, editButton, relieveButton, deleteButton, assignButton;
    /**
     * A collapsed sheet is the reset point: onStateChanged clears the form and the state whenever
     * the sheet reaches STATE_COLLAPSED.
     */
    private BottomSheetBehavior sheetBehavior;
    private View detailsPanel, employeeFormPanel, relievePanel, assignPanel;
    private EditText nameInput, mobileInput, emailInput, dojInput, dlInput, uidInput, panInput, vehiclesInput, dateInput;
    private TextView codeView, nameView, mobileView, emailView, joinDateView, relieveDateView, dlView, uidView, panView, vehiclesView;
    private TextView titleView;
    /**
     * Set by a list click, or to a blank Driver by the add action; the edit, assign, relieve,
     * rejoin and delete paths all read it.
     */
    private Driver selectedEmployee;
    /**
     * Maps server error keys to inputs, so onSaved can show each field error on its input; keys
     * without an entry are ignored.
     */
    private final Map fieldInputs = new HashMap();
    private Context context;
    /**
     * Null until the first page arrives. onSaved sets it back to null after a successful save, so
     * the next fetch rebuilds the list from page 1.
     */
    private ArrayList employees;
    private TrackerState permissions;
    private VehicleSelector vehicleDialog;
    /**
     * The next page to request. It starts at 1 and grows by one after each page whose data array
     * is non-null.
     */
    private int page = 1;
    /**
     * Copied from the server's last_page flag and handed to the adapter with the list.
     */
    private boolean lastPage;
    private int requestType = REQUEST_NONE;
    private OnBackPressedCallback backCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses close the vehicle picker first, then collapse the sheet. Only then does the
        // callback disable itself before calling the activity's onBackPressed; if it stayed
        // enabled, the dispatcher would route that call straight back into this callback.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (vehicleDialog != null && vehicleDialog.isShowing()) {
                    vehicleDialog.hide();
                } else if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };
        // Registered with the fragment as lifecycle owner, and also removed explicitly in
        // onDestroy.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
        // The activity is kept as the context for dialogs and for every GpsApi call.
        context = requireActivity();
        permissions = TrackerState.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View root = inflater.inflate(R.layout.employee_list_layout, parent, false);
        // Recycler view
        recyclerView = root.findViewById(R.id.datalist);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A view built again shows the employees loaded so far.
        recyclerView.setAdapter(adapter);
        // Click listener
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter, which holds the same list object as employees.
                selectedEmployee = adapter.getItem(position);
                showEmployeeDetails(selectedEmployee);
                // State 2 shows the details panel, plus the edit, assign, relieve and delete
                // buttons that the permission flags allow.
                setFormState(2);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // The fetch result is posted to the main thread, so it cannot be handled before this
        // method returns and the sheet views below are bound. Because page is kept, a rebuilt view
        // requests the next page number.
        startFetch();
        // Initialize views
        detailsPanel = root.findViewById(R.id.detail_panel);
        codeView = root.findViewById(R.id.code_view);
        nameView = root.findViewById(R.id.name_view);
        mobileView = root.findViewById(R.id.mobile_view);
        emailView = root.findViewById(R.id.email_view);
        joinDateView = root.findViewById(R.id.join_date_view);
        relieveDateView = root.findViewById(R.id.relieve_date_view);
        dlView = root.findViewById(R.id.dl_view);
        uidView = root.findViewById(R.id.uid_view);
        panView = root.findViewById(R.id.pan_view);
        vehiclesView = root.findViewById(R.id.vehicles_view);
        editButton = root.findViewById(R.id.edit_button);
        editButton.setOnClickListener((view) -> onEditClick(view));
        employeeFormPanel = root.findViewById(R.id.form_panel);
        nameInput = root.findViewById(R.id.name_input);
        mobileInput = root.findViewById(R.id.mobile_input);
        emailInput = root.findViewById(R.id.email_input);
        dojInput = root.findViewById(R.id.doj_input);
        dojInput.setOnClickListener((view) -> onDojFieldClick(view));
        dlInput = root.findViewById(R.id.dl_input);
        uidInput = root.findViewById(R.id.uid_input);
        panInput = root.findViewById(R.id.pan_input);
        assignPanel = root.findViewById(R.id.assign_panel);
        vehiclesInput = root.findViewById(R.id.vehicle_input);
        vehiclesInput.setOnClickListener(view -> onVehiclesClick(view));
        addButton = root.findViewById(R.id.add_button);
        // Permissions
        if (permissions.hasFlag(431)) {
            addButton.setOnClickListener(view -> onAddClick(view));
        } else {
            addButton.setVisibility(View.GONE);
        }
        saveButton = root.findViewById(R.id.save_button);
        saveButton.setOnClickListener(view -> onSaveClick(view));
        assignButton = root.findViewById(R.id.assign_button);
        // Flag 432 also gates the assign, edit and relieve buttons inside setFormState.
        if (permissions.hasFlag(432)) {
            assignButton.setOnClickListener(view -> onAssignClick(view));
        } else {
            assignButton.setVisibility(View.GONE);
        }
        relievePanel = root.findViewById(R.id.relieve_panel);
        dateInput = root.findViewById(R.id.date_input);
        dateInput.setOnClickListener((view) -> onRelieveDateClick(view));
        relieveButton = root.findViewById(R.id.relieve_button);
        relieveButton.setOnClickListener((view) -> onRelieveClick(view));
        deleteButton = root.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener((view) -> onDeleteClick(view));

        // Bottom sheet
        titleView = root.findViewById(R.id.sheet_title);
        sheetBehavior = BottomSheetBehavior.from(root.findViewById(R.id.bottom_sheet));
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float offset) {
            }

            @Override
            public void onStateChanged(View view, int state) {
                // Collapsing resets requestType to none, hides the panels and clears every input's
                // text, error and tag. Any other sheet state hides the add button.
                if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    setFormState(REQUEST_NONE);
                    deleteButton.setVisibility(View.GONE);
                    clearForm();
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
        });
        // Inputs that server-side field errors are shown on
        fieldInputs.put("name", nameInput);
        fieldInputs.put("mobile", mobileInput);
        fieldInputs.put("email", emailInput);
        fieldInputs.put("doj", dojInput);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the back callback together with the fragment.
        backCallback.remove();
    }

    private void showEmployeeDetails(Driver employee) {
        // The sheet title and the name field both show displayName.
        titleView.setText(employee.displayName);
        codeView.setText(employee.fleetId);
        nameView.setText(employee.displayName);
        mobileView.setText(employee.mobile);
        emailView.setText(employee.email);
        joinDateView.setText(employee.joinDate);
        relieveDateView.setText(employee.leaveDate);
        dlView.setText(employee.licenseNumber);
        uidView.setText(employee.idNumber);
        panView.setText(employee.panNumber);
        // vehicleNames comes from Driver and is shown as one line of text.
        vehiclesView.setText(employee.vehicleNames());
    }

    /**
     * Empty strings replace null values in every field.
     */
    private void fillForm(Driver employee) {
        setTextOrEmpty(nameInput, employee.displayName);
        setTextOrEmpty(mobileInput, employee.mobile);
        setTextOrEmpty(emailInput, employee.email);
        setTextOrEmpty(dojInput, employee.joinDate);
        // joinDate is split on "/" and its parts are reversed into a dash-separated tag, so
        // "a/b/c" becomes "c-b-a". The tag, not the shown text, is what is submitted as doj and
        // what onDojFieldClick parses. A date not in three parts leaves no tag, so one is picked.
        String[] val = employee.joinDate == null ? new String[0] : employee.joinDate.split("/");
        // For example, a joinDate split into the parts a, b and c produces the tag "c-b-a", which
        // onDojFieldClick reads back as year, month and day.
        dojInput.setTag(val.length == 3 ? val[2] + "-" + val[1] + "-" + val[0] : null);
        setTextOrEmpty(dlInput, employee.licenseNumber);
        setTextOrEmpty(uidInput, employee.idNumber);
        setTextOrEmpty(panInput, employee.panNumber);
    }

    private void setTextOrEmpty(EditText editText, String value) {
        editText.setText(value == null ? "" : value);
    }

    /**
     * Every panel and action button is hidden first, so each state starts from a blank sheet and
     * shows only its own controls. Only state 2 depends on the permission flags.
     */
    private void setFormState(int state) {
        requestType = state;
        detailsPanel.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        assignButton.setVisibility(View.GONE);
        relieveButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        employeeFormPanel.setVisibility(View.GONE);
        assignPanel.setVisibility(View.GONE);
        relievePanel.setVisibility(View.GONE);

        if (requestType == 2) {
            detailsPanel.setVisibility(View.VISIBLE);
            if (permissions.hasFlag(432)) {
                editButton.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.VISIBLE);
                // The same button serves both actions. A null leaveDate labels it relieve, and any
                // leaveDate labels it rejoin, matching the choice made in onRelieveConfirmed.
                relieveButton.setText(selectedEmployee.leaveDate == null ? R.string.action_relieve : R.string.title_rejoin_employee);
                relieveButton.setVisibility(View.VISIBLE);
            }
            if (permissions.hasFlag(433)) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else if (requestType == REQUEST_ADD || requestType == REQUEST_EDIT || requestType == REQUEST_ASSIGN || requestType == REQUEST_RELIEVE || requestType == 6) {
            saveButton.setVisibility(View.VISIBLE);
            if (requestType == REQUEST_ADD || requestType == REQUEST_EDIT) {
                employeeFormPanel.setVisibility(View.VISIBLE);
            } else if (requestType == REQUEST_ASSIGN) {
                // Entering the assign state reloads the driver's current vehicles, so any earlier
                // picker choice is replaced.
                vehiclesInput.setText(selectedEmployee.vehicleNames());
                // The tag holds the id list that validateAndSubmit later casts to
                // ArrayList<Integer> and sends.
                vehiclesInput.setTag(selectedEmployee.vehicleIds);
                assignPanel.setVisibility(View.VISIBLE);
            } else {
                // Relieve (5) and rejoin (6) share the date panel; its hint was set just before in
                // onRelieveConfirmed.
                relievePanel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showVehiclePicker() {
        // Each call builds a new selector, preselected with the driver's stored vehicleIds rather
        // than the input's current tag. It is kept in vehicleDialog so a back press can hide it.
        vehicleDialog = new VehicleSelector(context, requireView(), true, false, selectedEmployee.vehicleIds, new VehicleSelector.SelectionListener() {
            @Override
            public void onVehicleToggled(int vehicleId) {

            }

            @Override
            public void onSelectionConfirmed(ArrayList selection) {
                StringBuilder vehicles = new StringBuilder();
                // Names come from TrackerState entries. For example, ids 3 and 8 give the text
                // "<name of 3> <name of 8> ", with a trailing space.
                for (int vehicleId : (ArrayList<Integer>) selection) {
                    vehicles.append(permissions.getEntry(vehicleId).name).append(" ");
                }
                vehiclesInput.setText(vehicles.toString());
                // The confirmed id list becomes the tag, replacing the driver's own ids for the
                // next submit.
                vehiclesInput.setTag(selection);
            }
        });
        vehicleDialog.show();
    }

    /**
     * Requests the current value of page; the dialog stays up until onPageLoaded hides it on the
     * main thread.
     */
    private void startFetch() {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Processing");
        progress.show();
        // Each call creates its own single-thread executor, so separate fetches can run at the
        // same time.
        Executors.newSingleThreadExecutor().execute(() -> fetchPage(progress));
    }

    /**
     * Runs deleteEmployee off the main thread with the same progress pattern as a fetch.
     */
    private void startDelete() {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Processing");
        progress.show();
        Executors.newSingleThreadExecutor().execute(() -> deleteEmployee(progress));
    }

    private void fetchPage(ProgressDialog progress) {
        // This blocking call runs on the executor thread.
        JSONObject response = GpsApi.fetchDrivers(context, page);
        boolean error = response.optBoolean("error");
        String message = error ? response.optString("error_msg") : null;
        // The page and the result are handled on the main thread, where the adapter reads the list,
        // and only an error message is passed on (null otherwise).
        new Handler(Looper.getMainLooper()).post(() -> {
            // lastPage is set before appendEmployees, because that method hands it to the adapter.
            // last_page and data are read even on an error response.
            lastPage = response.optBoolean("last_page");
            appendEmployees(response.optJSONArray("data"));
            onPageLoaded(progress, message);
        });
    }

    private void deleteEmployee(ProgressDialog progress) {
        // Reads selectedEmployee on the background thread, at the moment the request is made.
        JSONObject response = GpsApi.deleteDriver(context, selectedEmployee.driverId);
        boolean error = response.optBoolean("error");
        String message = error ? response.optString("error_msg") : null;
        new Handler(Looper.getMainLooper()).post(() -> onDeleted(progress, message));
    }

    private void onPageLoaded(ProgressDialog progress, String message) {
        progress.hide();
        // A null message means success, so nothing is shown.
        if (message != null) {
            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }
    }

    private void onDeleted(ProgressDialog progress, String message) {
        progress.hide();
        if (message == null) {
            // On success the removed employee leaves the list here, on the main thread, before the
            // sheet is reset; on error only the message is shown.
            employees.remove(selectedEmployee);
            adapter.setItems(employees, lastPage);
            adapter.notifyDataSetChanged();
            // Collapsing triggers onStateChanged, which clears the form and the state.
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            message = "Success! driver deleted";
        }
        // Shows either the server's error_msg or the success text set just above.
        Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * This runs on the main thread, where the adapter reads the list. The list is created on first
     * use, and null entries from Driver.fromJson are skipped.
     */
    private void appendEmployees(JSONArray data) {
        if (employees == null) {
            employees = new ArrayList();
        }
        if (data == null) {
            // A missing data array returns before page grows, so the next fetch asks for the same
            // page again.
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            Driver item = Driver.fromJson(data.optJSONObject(i));
            if (item != null) {
                employees.add(item);
            }
        }
        // After the first page is appended, page goes from 1 to 2.
        page += 1;
        // The first page creates the adapter with onNearListEnd as its callback; later pages,
        // including a list rebuilt after a save, are handed to the same adapter through setItems.
        if (adapter == null) {
            adapter = new DetailAdapter(employees, lastPage, (position) -> onNearListEnd(position));
            attachAdapter();
        } else {
            refreshList();
        }
    }

    private void attachAdapter() {
        recyclerView.setAdapter(adapter);
    }

    private void refreshList() {
        adapter.setItems(employees, lastPage);
    }

    /**
     * Called by the adapter. The index is not used; each call starts a fetch of the current page.
     */
    private void onNearListEnd(int index) {
        startFetch();
    }

    private void onAddClick(View view) {
        // A blank Driver gives the rest of the flow a non-null selectedEmployee while adding.
        selectedEmployee = new Driver();
        setFormState(REQUEST_ADD);
        titleView.setText(R.string.title_add_employee);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onEditClick(View view) {
        titleView.setText("Edit " + selectedEmployee.displayName);
        // setFormState runs before fillForm; fillForm also sets the doj tag that the submit sends.
        setFormState(REQUEST_EDIT);
        fillForm(selectedEmployee);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Tags are cleared too, so a stale doj date, vehicle list or relieve date cannot reach the
     * next submit.
     */
    private void clearForm() {
        EditText[] fields = {
                nameInput, mobileInput, emailInput, dojInput,
                dlInput, uidInput, panInput, vehiclesInput, dateInput
        };
        for (EditText field : fields) {
            field.setText("");
            field.setError(null);
            field.setTag(null);
        }
    }

    private void validateAndSubmit() {
        // A state outside these branches requires nothing and falls through to the name-field
        // branch below.
        EditText[] requiredFields = {};
        if (requestType == REQUEST_ADD || requestType == REQUEST_EDIT) {
            requiredFields = new EditText[]{nameInput, mobileInput, emailInput, dojInput};
        } else if (requestType == REQUEST_ASSIGN) {
            requiredFields = new EditText[]{vehiclesInput};
        } else if (requestType == REQUEST_RELIEVE || requestType == 6) {
            requiredFields = new EditText[]{dateInput};
        }
        // Checking stops at the first empty field, which gets the error and the focus; nothing is
        // submitted.
        for (EditText field : requiredFields) {
            if (validateRequired(field)) {
                return;
            }
        }
        List<Pair<String, String>> content = new ArrayList();
        if (requestType == REQUEST_ASSIGN) {
            // The tag holds the driver's vehicles, or the picker's choice; a null tag (no vehicles)
            // adds no "vehicles" pairs.
            ArrayList<Integer> selected = vehiclesInput.getTag() == null ? new ArrayList<>() : (ArrayList<Integer>) vehiclesInput.getTag();
            for (int vehicleId : selected) {
                content.add(new Pair("vehicles", String.valueOf(vehicleId)));
            }
        } else if (requestType == REQUEST_RELIEVE || requestType == 6) {
            // The tag holds the picked date as year-month-day, as set by onRelieveDatePicked.
            content.add(new Pair("date", dateInput.getTag()));
        } else {
            content.add(new Pair("name", nameInput.getText().toString()));
            content.add(new Pair("mobile", mobileInput.getText().toString()));
            content.add(new Pair("email", emailInput.getText().toString()));
            // doj is sent from the tag, which is year-month-day, not the slash-separated display
            // text.
            content.add(new Pair("doj", dojInput.getTag()));
            content.add(new Pair("dlNumber", dlInput.getText().toString()));
            content.add(new Pair("uidNumber", uidInput.getText().toString()));
            content.add(new Pair("panNumber", panInput.getText().toString()));
        }
        submitForm(content);
    }

    /**
     * Returns true when the field is empty, which means the check failed, after marking the field
     * and focusing it.
     */
    private boolean validateRequired(EditText field) {
        Editable value = field.getText();
        if ((value == null) || value.toString().isEmpty()) {
            field.setError("This field is required");
            field.requestFocus();
            return true;
        }
        return false;
    }

    private void submitForm(List<Pair<String, String>> content) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Processing");
        progress.show();
        Executors.newSingleThreadExecutor().execute(() -> performRequest(content, progress));
    }

    /**
     * Runs on the executor thread and branches on the current requestType. A state with no
     * matching call, such as 7, yields the invalid-request message without any network call.
     */
    private void performRequest(List<Pair<String, String>> content, ProgressDialog progress) {
        JSONObject response = null;
        JSONObject details = null;
        String message = null;
        if (requestType == REQUEST_ADD) {
            response = GpsApi.addDriver(context, content);
        } else if (requestType == REQUEST_EDIT) {
            response = GpsApi.editDriver(context, selectedEmployee.driverId, content);
        } else if (requestType == REQUEST_ASSIGN) {
            response = GpsApi.assignDriverToVehicles(context, selectedEmployee.driverId, content);
        } else if (requestType == REQUEST_RELIEVE) {
            response = GpsApi.relieveDriver(context, selectedEmployee.driverId, content);
        } else if (requestType == 6) {
            response = GpsApi.rejoinDriver(context, selectedEmployee.driverId, content);
        } else {
            message = "Invalid request, try again!";
        }
        if (response != null && response.optBoolean("error")) {
            details = response.optJSONObject("errors");
            // An error response without error_msg still gives a non-null empty message, so onSaved
            // treats it as a failure.
            message = response.optString("error_msg", "");
        }
        // Copied into effectively final locals so the lambda below can capture them.
        String resultMessage = message;
        JSONObject errorDetails = details;
        new Handler(Looper.getMainLooper()).post(() -> onSaved(progress, resultMessage, errorDetails));
    }

    private void onSaved(ProgressDialog progress, String message, JSONObject details) {
        progress.hide();
        if (message == null) {
            // Success resets paging and drops the list, so the refetch rebuilds it from page 1
            // with the saved changes.
            page = 1;
            lastPage = false;
            employees = null;
            startFetch();
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            message = "Success! operation completed";
        } else if (details != null) {
            // Each error key that has an input in fieldInputs gets its message; the last matching
            // key in iteration order ends up with the focus.
            Iterator fields = details.keys();
            while (fields.hasNext()) {
                String key = (String) fields.next();
                EditText field = (EditText) fieldInputs.get(key);
                if (field != null) {
                    field.setError(details.optString(key));
                    field.requestFocus();
                }
            }
        }
        Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
    }


    private void onSaveClick(View view) {
        validateAndSubmit();
    }

    private void onAssignClick(View view) {
        setFormState(REQUEST_ASSIGN);
        // The assign state is entered without changing the sheet state; it is already expanded
        // from the details view.
        titleView.setText("Assign " + selectedEmployee.displayName + " To");
    }

    private void onVehiclesClick(View view) {
        showVehiclePicker();
    }

    private void onRelieveDateClick(View view) {
        Calendar date = Calendar.getInstance();
        // The picker opens on today's date.
        new DatePickerDialog(context, (datePickerView, year, month, day) -> onRelieveDatePicked(datePickerView, year, month, day), date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onRelieveDatePicked(DatePicker view, int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // The time of day is zeroed, so the formatted text depends only on the picked day.
        date.set(year, month, day, 0, 0, 0);
        dateInput.setText(AppUtils.formatDateWithSeparator(date.getTimeInMillis(), "/"));
        // Calendar months start at 0, so month 0 and day 7 give the suffix "-01-07".
        dateInput.setTag(year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day));
    }

    private void onRelieveClick(View view) {
        // A null leaveDate words the dialog as relieve and any other value as rejoin;
        // onRelieveConfirmed makes the same choice.
        new AlertDialog.Builder(context).setTitle("Confirm").setMessage("Are you sure want to " + (selectedEmployee.leaveDate == null ? "relieve" : "rejoin") + " '" + selectedEmployee.displayName + "'? It can not be reverted.").setPositiveButton("Yes", (dialog, which) -> onRelieveConfirmed(dialog, which)).setNegativeButton("Cancel", null).create().show();
    }

    private void onRelieveConfirmed(DialogInterface dialog, int which) {
        dateInput.setHint(null);
        // This local shadows the field; the field changes only through the setFormState call at
        // the end.
        int requestType;
        String hint = null;
        if (selectedEmployee.leaveDate == null) {
            hint = "Relieve " + selectedEmployee.displayName;
            requestType = REQUEST_RELIEVE;
            // The hint reset above ensures only the label for the chosen action shows.
            dateInput.setHint(R.string.label_relieve_date);
        } else {
            hint = "Rejoin " + selectedEmployee.displayName;
            requestType = 6;
            dateInput.setHint(R.string.label_rejoin_date);
        }
        titleView.setText(hint);
        setFormState(requestType);
    }

    private void onDojFieldClick(View view) {
        Calendar date = Calendar.getInstance();
        // A tag in year-month-day form opens the picker on that day. For example, the tag with
        // "-04-09" gives month index 3 and day 9. Without a tag, the picker opens on today.
        if (dojInput.getTag() != null) {
            String[] val = ((String) dojInput.getTag()).split("-");
            date.set(Integer.parseInt(val[0]), Integer.parseInt(val[1]) - 1, Integer.parseInt(val[2]));
        }
        new DatePickerDialog(context, (datePicker, year, month, day) -> onDojPicked(datePicker, year, month, day), date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDojPicked(DatePicker view, int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.set(year, month, day, 0, 0, 0);
        dojInput.setText(AppUtils.formatDateWithSeparator(date.getTimeInMillis(), "/"));
        // The same year-month-day tag format as the relieve date, which validateAndSubmit sends as
        // doj.
        dojInput.setTag(year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day));
    }

    private void onDeleteClick(View view) {
        // State 7 hides every panel and button while the dialog is open; after Cancel they stay
        // hidden until the sheet collapses.
        setFormState(7);
        new AlertDialog.Builder(context).setTitle("Confirm").setMessage("Are you sure want to delete '" + selectedEmployee.displayName + "'?").setPositiveButton("Yes", (dialog, which) -> onDeleteConfirmed(dialog, which)).setNegativeButton("Cancel", null).create().show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Deletes selectedEmployee through the server; onDeleted then removes it from the list on
        // success.
        startDelete();
    }
}

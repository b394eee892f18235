/*
 * Lists user accounts fetched page by page through ApiClient and lets the signed-in user create,
 * edit, delete, activate or deactivate them, change a password, change a role or assign assets,
 * each allowed only when TrackerState reports the matching flag. A list tap or the add button
 * fills a bottom sheet form and sets a mode number through updateModeVisibility; save() reads that
 * mode to choose the required fields and build a payload, and SaveUserTask reads it again to
 * choose the API call. Each network call runs in an AsyncTask on the thread pool, returns an error
 * message or null, and reports through a Snackbar. Collapsing the sheet resets the mode to 0 and
 * clears the inputs, so the next operation starts from an empty form.
 */
package com.jallalin.gps.gps.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.gps.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.core.Account;
import app.core.ApiClient;
import app.core.ItemGroup;
import app.core.TrackerState;

import app.adapter.AccountAdapter;

import app.data.SelectionPanel;
import app.data.VehicleSelector;

import app.listener.RecyclerItemClickListener;

import app.listener.LoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, set at the start of onCreate, and is passed to dialogs, adapters
     * and every ApiClient call.
     */
    private android.content.Context context;
    private BottomSheetBehavior bottomSheet;
    private ExtendedFloatingActionButton toggleStatusButton, changeRoleButton, assignAssetsButton,
            saveButton, changePasswordButton;
    private FloatingActionButton addButton, deleteButton;

    private EditText usernameField, firstNameField, lastNameField, emailField, phoneField, password1Field, password2Field, groupsField, assetsField;
    private View passwordPanel, rolePanel, contentPanel, assetsPanel, editHintView;
    private TextView titleView;

    private RecyclerView usersList;
    /**
     * Shared list of loaded accounts: LoadUsersTask appends to it off the UI thread,
     * DeleteUserTask removes from it, and the adapter is handed the same list; it is set to null
     * to force a reload from page 1.
     */
    private ArrayList<Account> users;
    /**
     * Roles for the role picker; stays null until LoadRolesTask runs, and the groups field ignores
     * taps while it is null.
     */
    private ArrayList<ItemGroup> roles;
    private AccountAdapter usersAdapter;

    private TrackerState permissionManager;
    private VehicleSelector assetPickerDialog;
    private SelectionPanel rolePickerDialog;
    /**
     * Account last tapped in the list; the edit, password, role, asset, delete and status actions
     * all read its id, so they assume a row was tapped first.
     */
    private Account selectedUser;
    /**
     * pageNumber is the next page to request and grows by one after each parsed page; mode is the
     * value last passed to updateModeVisibility and decides validation, payload and endpoint.
     */
    private int pageNumber = 1, mode= 0;  /* 0 = VIEW MODE*/
    /**
     * Copied from the "last_page" flag of the latest users response and passed to the adapter with
     * the list.
     */
    private boolean isLastPage;

    /** Maps request field names to their inputs, used to show errors returned by the server. */
    private Map<String, View> fieldMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        context=this;
        permissionManager = TrackerState.getInstance();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Users");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        usersList = findViewById(R.id.listView);
        usersList.setLayoutManager(new LinearLayoutManager(context));
        // A tap selects the account, locks the username, fills the form and opens the sheet in the
        // first mode the user's flags allow.
        usersList.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedUser = usersAdapter.getItem(position);

                setEditable(false);

                contentPanel.setVisibility(View.VISIBLE);
                passwordPanel.setVisibility(View.GONE);
                rolePanel.setVisibility(View.GONE);
                assetsPanel.setVisibility(View.GONE);
                // Shortcut buttons are shown per flag so the user can move between the operations
                // they may perform once the sheet is open.
                changePasswordButton.setVisibility(permissionManager.hasFlag(29) ? View.VISIBLE : View.GONE);
                changeRoleButton.setVisibility(permissionManager.hasFlag(30) ? View.VISIBLE : View.GONE);
                assignAssetsButton.setVisibility(permissionManager.hasFlag(27) ? View.VISIBLE : View.GONE);

                fillForm(selectedUser);
                titleView.setText("Edit "+selectedUser.username);

                // Becomes true if any of the checked flags is held; with none of them the sheet
                // stays closed and the tap only fills the hidden form.
                boolean isSheetOpened = false;
                // Profile editing takes priority; otherwise the first of password (29), role (30)
                // or assets (27) the user holds opens, in that order. For example, a user holding
                // only 30 and 27 lands in mode 4 with the role panel shown.
                if (permissionManager.hasFlag(25)) { /* update profile */
                    isSheetOpened=true;
                    updateModeVisibility(2);
                } else {
                    contentPanel.setVisibility(View.GONE);

                    if (permissionManager.hasFlag(29)) { /* change password */
                        changePasswordButton.setVisibility(View.VISIBLE);
                        isSheetOpened=true;
                        passwordPanel.setVisibility(View.VISIBLE);
                        updateModeVisibility(3);
                        titleView.setText(selectedUser.username+" - Change Password");
                    } else {
                        if (permissionManager.hasFlag(30)) { /* change role */
                            isSheetOpened=true;
                            rolePanel.setVisibility(View.VISIBLE);
                            updateModeVisibility(4);
                            titleView.setText(selectedUser.username+" - Change Role");
                        } else {
                            changeRoleButton.setVisibility(View.GONE);

                            if (permissionManager.hasFlag(27)) { /* assign assets */
                                isSheetOpened=true;
                                assetsPanel.setVisibility(View.VISIBLE);
                                updateModeVisibility(5);
                                titleView.setText(selectedUser.username+" - Assign Assets");
                            } else {
                                assetsPanel.setVisibility(View.GONE);
                                saveButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The tag ties the delete and status buttons to this account; the tasks themselves
                // read selectedUser.
                deleteButton.setTag(selectedUser);
                // This runs after updateModeVisibility, so the delete button is shown whenever
                // flag 26 is held, including in modes 4 and 5 where updateModeVisibility had just
                // hidden it.
                if (permissionManager.hasFlag(26)) { /* delete user */
                    isSheetOpened=true;
                    deleteButton.setVisibility(View.VISIBLE);
                }

                toggleStatusButton.setTag(selectedUser);
                if (permissionManager.hasFlag(28)) { /* activate / deactivate user */
                    isSheetOpened = true;
                    toggleStatusButton.setVisibility(View.VISIBLE);
                }

                if (isSheetOpened) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // The first page is requested before the form views below are looked up; parseUsers only
        // touches the list, adapter and RecyclerView, which are already set.
        new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        contentPanel = findViewById(R.id.contentPanel);
        usernameField = findViewById(R.id.usernameEditText);
        passwordPanel = findViewById(R.id.passwordPanel);
        password1Field = findViewById(R.id.password1EditText);
        password2Field = findViewById(R.id.password2EditText);
        firstNameField = findViewById(R.id.fnameEditText);
        lastNameField = findViewById(R.id.lnameEditText);
        emailField = findViewById(R.id.emailEditText);
        phoneField = findViewById(R.id.phoneEditText);
        rolePanel = findViewById(R.id.rolePanel);
        groupsField = findViewById(R.id.groupsEditText);
        // Opens a single-choice role picker built from the loaded roles and writes the choice into
        // the field's text and tag; save() sends the tag's id.
        groupsField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roles == null) {
                    return;
                }

                // The picker works with long ids while SparseArray keys are ints, so ids are
                // widened here and cast back to int in the callbacks.
                final ArrayList<Long> ids = new ArrayList<>(roles.size());
                final SparseArray<ItemGroup> itemsById = new SparseArray<>();

                for (ItemGroup role : roles) {
                    ids.add(Long.valueOf(role.id));
                    itemsById.append(role.id, role);
                }

                rolePickerDialog = new SelectionPanel(context,
                        UsersActivity.this.getWindow().getDecorView().getRootView(),
                        ids,
                        false,
                        new SelectionPanel.ItemActionListener() {
                            @Override
                            public void onItemChecked(long id) {
                                ItemGroup group = itemsById.get((int)id);
                                groupsField.setText(group.label);
                                groupsField.setTag(group);
                            }

                            @Override
                            public void onSelectionChanged(ArrayList ids) {
                            }
                        },
                        new SelectionPanel.NameResolver() {
                            @Override
                            public String resolveName(long id, boolean isPlural) {
                                // Returns the empty string for the plural form, so only single
                                // role labels are shown.
                                return isPlural ? "" : itemsById.get((int)id).label;
                            }
                        });

                rolePickerDialog.show();
            }
        });
        assetsPanel = findViewById(R.id.assetsPanel);
        assetsField = findViewById(R.id.assetsEditText);
        // The first tap for an account fetches its visible asset ids and caches them on the
        // account; later taps open the picker straight from that cache.
        assetsField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedUser.assets == null) {
                    new LoadUserAssetsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAssetPicker();
                }
            }
        });
        editHintView = findViewById(R.id.editHintView);
        addButton = findViewById(R.id.addButton);

        // Without flag 24 the add button is hidden and never gets a listener, so create mode 1
        // cannot be entered.
        if (permissionManager.hasFlag(24)) { /* create user */
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Roles are fetched lazily the first time they are needed, in the background
                    // while the form opens.
                    if (roles == null || roles.size() == 0) {
                        new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // setEditable(true) does not read selectedUser, so this path works before any
                    // row has been tapped.
                    setEditable(true);

                    contentPanel.setVisibility(View.VISIBLE);
                    passwordPanel.setVisibility(View.VISIBLE);
                    rolePanel.setVisibility(View.VISIBLE);
                    changePasswordButton.setVisibility(View.GONE);
                    changeRoleButton.setVisibility(View.GONE);
                    assignAssetsButton.setVisibility(View.GONE);

                    updateModeVisibility(1);  /*Create new user*/
                    titleView.setText(R.string.create_account_title);
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 7 keeps the delete button visible while the confirmation dialog is open;
                // the request only runs on "Yes".
                updateModeVisibility(7);

                new android.app.AlertDialog.Builder(context)
                        .setTitle("Confirm")
                        .setMessage("Are you sure want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DeleteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            }
        });

        changePasswordButton = findViewById(R.id.changePasswordButton);
        // The listener is attached only when flag 29 is held; otherwise the button is hidden.
        if (permissionManager.hasFlag(29)) {
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateModeVisibility(3);
                    titleView.setText(selectedUser.username+" - Change Password");

                    // Emptying the inputs also clears the tags, so a password change sends only
                    // the two new password fields.
                    clearInputs();

                    contentPanel.setVisibility(View.GONE);
                    rolePanel.setVisibility(View.GONE);
                    assetsPanel.setVisibility(View.GONE);
                    passwordPanel.setVisibility(View.VISIBLE);
                }
            });
        } else {
            changePasswordButton.setVisibility(View.GONE);
        }

        toggleStatusButton = findViewById(R.id.toggleStatusButton);
        toggleStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 6 hides the delete button; the status request only runs after the user
                // confirms.
                updateModeVisibility(6);

                new android.app.AlertDialog.Builder(context)
                        .setTitle("Confirm!")
                        .setMessage("Are you sure want to continue?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new ToggleUserStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            }
        });

        changeRoleButton = findViewById(R.id.changeRoleButton);
        if (permissionManager.hasFlag(30)) {
            changeRoleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateModeVisibility(4);
                    titleView.setText(selectedUser.username+" - Change Role");

                    // Roles are loaded here if missing so the picker has entries when the groups
                    // field is tapped.
                    if (roles == null || roles.size() == 0) {
                        new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    clearInputs();

                    contentPanel.setVisibility(View.GONE);
                    passwordPanel.setVisibility(View.GONE);
                    assetsPanel.setVisibility(View.GONE);

                    // The current role is put back after clearInputs so that saving without
                    // opening the picker resends the existing role id.
                    if (selectedUser.role != null) {
                        groupsField.setText(selectedUser.role.label);
                        groupsField.setTag(selectedUser.role);
                    }

                    rolePanel.setVisibility(View.VISIBLE);
                }
            });
        } else {
            changeRoleButton.setVisibility(View.GONE);
        }


        assignAssetsButton = findViewById(R.id.assignAssetsButton);
        if (permissionManager.hasFlag(27)) {
            assignAssetsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateModeVisibility(5);
                    titleView.setText(selectedUser.username+" - Assign Assets");

                    // Clearing the asset field's tag means save() in mode 5 sends no asset ids
                    // unless the picker is confirmed first.
                    clearInputs();

                    contentPanel.setVisibility(View.GONE);
                    rolePanel.setVisibility(View.GONE);
                    passwordPanel.setVisibility(View.GONE);
                    passwordPanel.setVisibility(View.GONE);
                    assetsPanel.setVisibility(View.VISIBLE);
                }
            });
        } else {
            assignAssetsButton.setVisibility(View.GONE);
        }

        titleView =  findViewById(R.id.titleView);


        // Every collapse path, including a back press and a successful save, delete or status
        // change, goes through the callback below.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // On collapse the mode returns to 0, the form is wiped and the add button comes
                // back if allowed; any other state hides the add button so it cannot switch modes
                // mid-edit.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    updateModeVisibility(0); /* VIEW MODE */
                    deleteButton.setVisibility(View.GONE);
                    clearInputs();
                    addButton.setVisibility(permissionManager.hasFlag(24) ? View.VISIBLE : View.GONE);
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
        });

        // Keys match the names the server uses in its "errors" object; both the create and the
        // change-password names point to the same two password inputs, so errors land there in
        // either mode.
        fieldMap.put("username", usernameField);
        fieldMap.put("first_name", firstNameField);
        fieldMap.put("last_name", lastNameField);
        fieldMap.put("email", emailField);
        fieldMap.put("phone", phoneField);
        fieldMap.put("password1", password1Field);
        fieldMap.put("password2", password2Field);
        fieldMap.put("new_password1", password1Field);
        fieldMap.put("new_password2", password2Field);
        fieldMap.put("groups", groupsField);
        fieldMap.put("assets", assetsField);

        // Back closes the innermost open layer first: asset picker, then role picker, then the
        // expanded sheet, and only then leaves the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (assetPickerDialog != null && assetPickerDialog.isShowing()) {
                    assetPickerDialog.hide();
                } else if (rolePickerDialog != null && rolePickerDialog.isShowing()) {
                    rolePickerDialog.hide();
                } else if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow leaves the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Clears the text, and the role and assets kept in the tags of groupsField and assetsField, so
     * save() sends no role or assets from an earlier user.
     */
    private void clearInputs() {
        // Every one of these inputs is reset, including the password and username fields, so no
        // text or tag carries over between modes or accounts.
        EditText[] inputs = new EditText[] {usernameField, password1Field, password2Field, firstNameField, lastNameField,
                emailField, phoneField, groupsField, assetsField};

        for (EditText input : inputs) {
            input.setText("");
            input.setTag(null);
        }
    }

    /**
     * Returns true when the field is empty, showing an error and moving focus to it, so callers
     * stop on the first empty field.
     */
    private boolean validateRequired(EditText editText) {
        if (editText.getText() == null || editText.getText().toString().isEmpty()) {
            editText.setError("This field is required");
            editText.requestFocus();

            return true;
        }

        return false;
    }


    /**
     * Fetches the page in pageNumber, appends its accounts to users and binds or refreshes the
     * adapter; the adapter's load-more callback starts another instance for the next page.
     */
    private class LoadUsersTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;

        public LoadUsersTask() {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            // A response whose "error" is true yields its "error_msg", which onPostExecute shows;
            // users and pageNumber stay unchanged then.
            final JSONObject data = ApiClient.getUsers(context, pageNumber);
            if (data.optBoolean("error")) {
                return data.optString("error_msg");
            }

            isLastPage = data.optBoolean("last_page");

            parseUsers(data.optJSONArray("data"));

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            showResult(errorMsg);
        }

        protected void showResult(final String errorMsg) {
            progressDialog.hide();

            if (errorMsg != null) {
                Snackbar.make(addButton, errorMsg, Snackbar.LENGTH_LONG).show();
            }
        }

        /**
         * Runs on the background thread, so adapter changes are posted to the UI thread; missing
         * or non-object entries are skipped.
         */
        private void parseUsers(final JSONArray items) {
            // Recreates the list when a reload set it to null, so a refresh after save starts from
            // an empty list.
            if (users == null) {
                users = new ArrayList<>();
            }

            if (items == null) {
                return;
            }

            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                // Missing numbers default to 0, and toNullableString turns empty or "null" text
                // into null so the form shows blanks.
                final int id = item.optInt("id", 0);
                final int state = item.optInt("state", 0);
                final String username = toNullableString(item.optString("username"));
                final String firstName = toNullableString(item.optString("first_name"));
                final String lastName = toNullableString(item.optString("last_name"));
                final String email = toNullableString(item.optString("email"));
                final String phone = toNullableString(item.optString("phone"));
                final JSONObject roleField = item.optJSONObject("role");

                ItemGroup role = null;
                if (roleField != null) {
                    role = new ItemGroup(roleField.optInt("id"), toNullableString(roleField.optString("name")),
                            null);
                }

                users.add(new Account(id,
                        state,
                        username, firstName, lastName, email, phone, role
                ));
            }

            // Advanced only after a successful page, so a failed request retries the same page on
            // the next load-more.
            pageNumber ++;

            // The adapter is created once with the shared list; later pages or reloads hand it the
            // current list and last-page flag through setItems.
            if (usersAdapter == null) {
                usersAdapter = new AccountAdapter(context, users, isLastPage, new LoadMoreListener() {
                    @Override
                    public void onLoadMore(int pageNumber) {
                        new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                UsersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        usersList.setAdapter(usersAdapter);
                    }
                });
            } else {
                UsersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        usersAdapter.setItems(users, isLastPage);
                    }
                });
            }
        }
    }

    /**
     * Fetches the role list used by the role picker; only one request is made, so roles is
     * whatever that single response returns.
     */
    private class LoadRolesTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;

        public LoadRolesTask() {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            final JSONObject data = ApiClient.getRolesPaged(context, 1, 100);
            if (data.optBoolean("error")) {
                return data.optString("error_msg");
            }

            parseRoles(data.optJSONArray("data"));

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            showResult(errorMsg);
        }

        protected void showResult(final String errorMsg) {
            progressDialog.hide();

            if (errorMsg != null) {
                Snackbar.make(addButton, "Role Error: " + errorMsg, Snackbar.LENGTH_LONG).show();
            }
        }

        /**
         * Appends to roles; callers start this task only when roles is null or empty, which keeps
         * entries from being added twice.
         */
        private void parseRoles(final JSONArray items) {
            if (roles == null) {
                roles = new ArrayList<>();
            }

            if (items == null) {
                return;
            }

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                int id = item.optInt("id", 0);
                String name = toNullableString(item.optString("name"));

                roles.add(new ItemGroup(id, name, null));
            }
        }
    }

    /**
     * Fetches the ids of the assets visible to the selected account, caches them on the account
     * and then opens the asset picker.
     */
    private class LoadUserAssetsTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;

        public LoadUserAssetsTask() {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            final JSONObject response =  ApiClient.getVisibleAssets(context, selectedUser.id);

            if (response.optBoolean("error")) {
                return response.optString("error_msg");
            }

            final JSONArray data = response.optJSONArray("data");
            // A response without a "data" array is treated as an error so the cached list stays
            // null and the next tap fetches again.
            if (data == null) {
                return "Error! could not get data";
            }

            selectedUser.assets = new ArrayList<>();
            for (int i=0; i<data.length(); i++) {
                // optInt gives 0 for an entry that is not a number.
                selectedUser.assets.add(data.optInt(i));
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            showResult(errorMsg);
        }

        protected void showResult(final String errorMsg) {
            progressDialog.hide();

            if (errorMsg != null) {
                Snackbar.make(addButton, errorMsg, Snackbar.LENGTH_LONG).show();
            } else {
                showAssetPicker();
            }
        }
    }

    /** Sends the form payload for the current mode to the back end. */
    private class SaveUserTask extends AsyncTask<Void, Void, String> {
        /**
         * Opens a progress dialog while the request runs.
         */
        private final ProgressDialog progressDialog;
        /**
         * Ordered name-value pairs built by save(); "assets" may appear several times, once per
         * id.
         */
        private final List<Pair<String, Object>> payload;

        public SaveUserTask(List<Pair<String, Object>> formData) {
            progressDialog = new ProgressDialog(context);
            payload = formData;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject response;

            // The mode is read when the task runs, not when save() was called; any mode other than
            // 1 to 5 returns an error without a request.
            if (mode == 1) { /*CREATE*/
                response = ApiClient.addUser(context, payload);
            } else if (mode == 2) { /*UPDATE*/
                response = ApiClient.editUser(context, selectedUser.id, payload);
            } else if (mode == 3) { /*UPDATE PASSWORD*/
                response = ApiClient.setUserPassword(context, selectedUser.id, payload);
            } else if (mode == 4) { /*UPDATE ROLE*/
                response = ApiClient.assignRoleToUser(context, selectedUser.id, payload);
            } else if (mode == 5) { /*UPDATE ASSETS*/
                response = ApiClient.assignAssetsToUser(context, selectedUser.id, payload);
            } else {
                return "Invalid request, try again!";
            }

            if (!response.optBoolean("error")) {
                return null;
            }

            // Field errors are written into the mapped inputs on the UI thread, while the general
            // "error_msg" is returned for the Snackbar; keys with no mapped input are ignored.
            final JSONObject formErrors = response.optJSONObject("errors");
            if (formErrors != null) {
                UsersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Iterator iter = formErrors.keys();
                        EditText field;
                        while (iter.hasNext()) {
                            final String key = (String)iter.next();

                            if (fieldMap != null) {
                                // Every value in fieldMap is an EditText, so the cast holds for
                                // any key found.
                                field = (EditText) fieldMap.get(key);

                                if (field != null) {
                                    field.setError(formErrors.optString(key));
                                    field.requestFocus();
                                }
                            }
                        }
                    }
                });
            }

            return response.optString("error_msg");
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            showResult(errorMsg);
        }

        protected void showResult(final String errorMsg) {
            progressDialog.hide();

            String message;

            if (errorMsg != null) {
                message = errorMsg;
            } else {
                // Collapsing runs the sheet callback, which resets mode to 0; the branches below
                // still see the old value because setState notifies the callback later.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                if  (mode == 1 || mode == 2) {
                    // After a create or profile edit the list is rebuilt from page 1 after a 1000
                    // ms delay: pageNumber 1, isLastPage false and users null, so parseUsers
                    // starts a fresh list.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageNumber = 1;
                            isLastPage = false;
                            users = null;

                            new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 1000);
                } else if (mode == 5) {
                    // After saving assets, the confirmed selection becomes the account's cached
                    // list so the picker reopens with it; the tag must still hold the list when
                    // this runs.
                    selectedUser.assets = (ArrayList<Integer>)assetsField.getTag();
                }

                message = "Success! user saved";
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the selected account on the server and drops it from the shared list, then refreshes
     * the adapter on the UI thread.
     */
    private class DeleteUserTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;

        public DeleteUserTask() {
            progressDialog = new ProgressDialog(context);
        }
        @Override
        protected String doInBackground(Void... params) {
            final JSONObject data=  ApiClient.deleteUser(context, selectedUser.id);

            if (data.optBoolean("error")) {
                return  data.optString("error_msg");
            }

            // List removal runs only after the server reports success; the adapter is told about
            // it in showResult.
            users.remove(selectedUser);

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            showResult(errorMsg);
        }

        protected void showResult(final String errorMsg) {
            progressDialog.hide();

            String message;

            if (errorMsg != null) {
                message = errorMsg;
            } else {
                usersAdapter.setItems(users, isLastPage);
                usersAdapter.notifyDataSetChanged();

                message = "Success! User deleted";
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Switches the selected account between state 1 and another state using the matching endpoint,
     * then redraws its row.
     */
    private class ToggleUserStatusTask extends AsyncTask<Void, Void, String> {
        private final ProgressDialog progressDialog;

        public ToggleUserStatusTask() {
            progressDialog = new ProgressDialog(context);
        }
        @Override
        protected String doInBackground(Void... params) {
            final JSONObject data;

            // The current state picks the call: state 1 calls deactivateUser, any other value
            // calls activateUser.
            if (selectedUser.state == 1) {   /* if activated then de-activate */
                data=  ApiClient.deactivateUser(context, selectedUser.id);
            } else {
                data = ApiClient.activateUser(context, selectedUser.id);
            }

            if (data.optBoolean("error")) {
                return data.optString("error_msg");
            }

            // Mirrors the server change locally: 1 becomes 3 and any other value becomes 1, so a
            // value of 3 toggles back to 1 next time.
            selectedUser.state = (selectedUser.state ==1) ? 3 : 1;

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            showResult(errorMsg);
        }

        protected void showResult(final String errorMsg) {
            progressDialog.hide();

            String message;

            if (errorMsg != null) {
                message = errorMsg;
            } else {
                // Only the changed row is redrawn; the message reads the updated state, so a
                // switch from 1 to 3 reports "Deactivated".
                usersAdapter.notifyItemChanged(users.indexOf(selectedUser));

                message = "Success! User "+ (selectedUser.state ==1 ? "Activated" : "Deactivated");
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();

        }
    }


    /**
     * Validates the form for the current mode and sends its payload to the back end.
     */
    private void save() {
        boolean error;
        // Modes 3 to 5 leave this empty, so no required-field check runs for them.
        EditText[] requiredFields = new EditText[0];

        // Create requires username, first name, email, phone and both passwords; profile edit
        // requires the same without passwords, and last name is never required.
        if (mode == 1)  { /* all the form fields */
            requiredFields =  new EditText[]{usernameField, firstNameField, emailField, phoneField,
                    password1Field, password2Field};
        } else if (mode == 2) { /* account updated */
            requiredFields = new EditText[]{usernameField, firstNameField,emailField,
                    phoneField};
        }

        // Validation stops at the first empty field so only one error is shown at a time.
        for (EditText requiredField : requiredFields) {
            error = validateRequired(requiredField);
            if (error) {
                return;
            }
        }

        // Runs in every mode; in role and asset modes both password inputs were emptied by
        // clearInputs, so they match and pass.
        String pass1 = password1Field.getText().toString();
        if ( !pass1.equals(password2Field.getText().toString()) ) {
            password2Field.setError("Both passwords should be same.");
            password2Field.requestFocus();

            return;
        }

        final List<Pair<String, Object>> payload = new ArrayList<>();

        // Profile fields go with create and edit; the password pair is added only on create, under
        // the names the create endpoint expects.
        if (mode == 1 || mode == 2) { /*CREATE OR UPDATE*/
            payload.add(new Pair<String, Object>("username", usernameField.getText().toString()));
            payload.add(new Pair<String, Object>("first_name", firstNameField.getText().toString()));
            payload.add(new Pair<String, Object>("last_name", lastNameField.getText().toString()));
            payload.add(new Pair<String, Object>("email", emailField.getText().toString()));
            payload.add(new Pair<String, Object>("phone", phoneField.getText().toString()));

            if (mode == 1) { /* CREATE */
                payload.add(new Pair<String, Object>("password1", password1Field.getText().toString()));
                payload.add(new Pair<String, Object>("password2", password2Field.getText().toString()));
            }
        }

        if (mode == 3) { /* UPDATE PASSWORD */
            payload.add(new Pair<String, Object>("new_password1", password1Field.getText().toString()));
            payload.add(new Pair<String, Object>("new_password2", password2Field.getText().toString()));
        }

        // The role is sent as the id from the groups field's tag; with no tag, the empty string is
        // sent as the value.
        if (mode == 1 || mode == 4) { /* ONLY on CREATE and UPDATE ROLE set roles */
            String role = "";

            if (groupsField.getTag() != null) {
                ItemGroup group = (ItemGroup) groupsField.getTag();
                role = String.valueOf(group.id);
            }

            payload.add(new Pair<String, Object>("groups", role));
        }

        // Each selected asset id becomes its own "assets" pair; for example a tag holding [4, 9]
        // adds two pairs, and no tag sends no pairs at all.
        if (mode == 5) {
            ArrayList<Integer> assets
                    = (assetsField.getTag() != null) ? (ArrayList<Integer>)assetsField.getTag() : new ArrayList<>();
            for (int asset: assets ) {
                payload.add(new Pair<String, Object>("assets", asset));
            }
        }


        // The mode is not frozen here; SaveUserTask reads the field again when it runs.
        new SaveUserTask(payload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sets the current mode and shows the delete button for the modes that offer it.
     *
     * @param mode 0 = VIEW MODE, 1 = NEW USER, 2= UPDATE PROFILE, 3= UPDATE PASSWORD,
     *             4= UPDATE ROLE, 5 = ASSIGN ASSETS, 6 = TOGGLE STATUS and 7 = DELETE
     */
    private void updateModeVisibility(int mode) {
        // Stores the mode before the early returns so every call updates it even when the delete
        // button's visibility does not change.
        this.mode=mode;

        // Only modes 2, 3 and 7 keep the delete button, and only when flag 26 is held; for example
        // mode 4 always hides it and returns.
        if ( mode != 2 && mode != 7 && mode != 3) {
            deleteButton.setVisibility(View.GONE);
            return;
        }

        if (!permissionManager.hasFlag(26)) {
            return;
        }

        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the multi-select asset picker preselected with the account's cached ids; confirming
     * writes the asset names into the field and the id list into its tag for save().
     */
    private void showAssetPicker() {
        final TrackerState state = TrackerState.getInstance();

        assetPickerDialog = new VehicleSelector(context,
                UsersActivity.this.getWindow().getDecorView().getRootView(),
                true,
                false,
                selectedUser.assets,
                new VehicleSelector.SelectionListener() {
                    @Override
                    public void onVehicleToggled(int id) {
                    }

                    @Override
                    public void onSelectionConfirmed(ArrayList<Integer> items) {
                        // Names are joined with a trailing space; for example ids 3 and 8 named A
                        // and B give the text "A B ".
                        StringBuilder assets = new StringBuilder();
                        for (int id : items) {
                            assets.append(state.getEntry(id).name);
                            assets.append(" ");
                        }

                        assetsField.setText(assets.toString());
                        assetsField.setTag(items);
                    }
                });
        assetPickerDialog.show();
    }

    /**
     * Show the data in the form.
     */
    private void fillForm(Account account) {
        setTextOrEmpty(usernameField, account.username);
        setTextOrEmpty(firstNameField, account.firstName);
        setTextOrEmpty(lastNameField, account.lastName);
        setTextOrEmpty(emailField, account.email);
        setTextOrEmpty(phoneField, account.phone);

        if (account.role != null) {
            groupsField.setText(account.role.label);
            groupsField.setTag(account.role);
        }
    }

    /**
     * @param value The value to check.
     * @return      Returns the string value if it is valid otherwise null.
     */
    private String toNullableString(final Object value) {
       // Returns null for null, the text "null" or an empty string, and the value's text
       // otherwise, so missing JSON values become null instead of a literal "null".
       return (value != null && !value.equals("null") && !value.equals("")) ? String.valueOf(value) : null;
    }

    /**
     * Locks or unlocks the username input; when locking, also shows the info icon and hint and
     * labels the status button by the selected account's state, so selectedUser must be set before
     * calling with false.
     */
    private void setEditable (final boolean isEditable) {
        usernameField.setClickable(isEditable);
        usernameField.setFocusable(isEditable);
        usernameField.setFocusableInTouchMode(isEditable);
        usernameField.setCursorVisible(isEditable);

        Drawable info = null;
        if (!isEditable) {
            info = ApiClient.getDrawableById(context, R.drawable.ic_info_blue_24dp);
            // State 1 shows the deactivate label; every other state shows activate, matching the
            // branch taken by ToggleUserStatusTask.
            if (selectedUser.state == 1) { /* active so the field is shown for deactivation option */
                toggleStatusButton.setText(R.string.deactivate_user);
            } else {
                toggleStatusButton.setText(R.string.activate_user);
            }

            editHintView.setVisibility(View.VISIBLE);
        } else {
            editHintView.setVisibility(View.GONE);
        }

        // The info drawable is placed at the field's right end when locked and removed (null) when
        // editable.
        usernameField.setCompoundDrawables(null, null, info, null);
    }

    private void setTextOrEmpty(final EditText field, final String value) {
        field.setText(value == null ? "" : value);
    }
}

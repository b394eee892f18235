/*
 * Lets a user list, page through, add, edit and delete roles and choose each role's permissions,
 * with every server call made through ServerApi in an AsyncTask on the thread pool executor.
 * onCreate starts loading the permission catalogue and the first page of roles in parallel. The
 * roles feed a TagAdapter whose load-more callback fetches later pages, and the permission lists
 * back both the picker and the form. Tapping a row's edit, delete or body sets selectedRole and
 * mode, and fetches that role's permissions first when its items are still null. The bottom-sheet
 * editor keeps the name as text and the chosen permission ids in the permissions field's tag;
 * submitForm sends both, and SaveRoleTask reads mode to choose between add and edit.
 */
package com.jallalin.gps.gps.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.gps.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.adapter.TagAdapter;
import app.core.CodedMessage;
import app.core.ItemGroup;
import app.core.ServerApi;
import app.core.TrackerState;
import app.data.SelectionPanel;
import app.listener.LoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RolesActivity extends androidx.appcompat.app.AppCompatActivity {

    private TrackerState session;
    private RecyclerView recyclerView;
    private BottomSheetBehavior bottomSheet;
    private TextView titleText;
    private FloatingActionButton addButton;
    private EditText nameInput, permissionsInput;
    /**
     * Maps the error keys the server returns ("roleName", "permissions") to their inputs, so
     * SaveRoleTask can show each field error on the right view.
     */
    private final Map fieldViews = new HashMap();

    private Context context;
    private TagAdapter adapter;
    /**
     * roles accumulates ItemGroups across every loaded page; permissions holds the CodedMessage
     * catalogue and stays null until LoadPermissionsTask parses it, which is what showEditor
     * checks.
     */
    private ArrayList roles, permissions;
    /**
     * Long copies of each permission code, the id list offered to the picker; permissionsById maps
     * the int code back to its CodedMessage for label lookup.
     */
    private ArrayList permissionIds;
    private SparseArray permissionsById;
    /**
     * Copied from the server's last_page flag and passed to the adapter with each update.
     */
    private boolean lastPage;
    // mode: 0 idle, 1 add, 2 edit, 3 delete, 4 toggle selection
    private int page = 1, mode = 0;
    private View.OnClickListener itemClickListener;
    /**
     * The role that the current edit, delete or toggle acts on; background tasks read and update
     * it, and collapsing the sheet clears it.
     */
    private ItemGroup selectedRole;
    /**
     * The most recently opened picker, kept so a back press can hide it before anything else.
     */
    private SelectionPanel permissionPicker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roles);

        context = this;
        session = TrackerState.getInstance();

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("Roles");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // One listener serves every row and branches on which tag is set: an R.id.buttonEdit tag
        // means edit, an R.id.buttonDelete tag means delete, otherwise the view's plain tag is the
        // row position and the tap toggles selection.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getTag(R.id.buttonEdit) != null){
                    int position = (Integer) view.getTag(R.id.buttonEdit);
                    selectedRole = adapter.getItem(position);
                    titleText.setText("Edit " + selectedRole.label);
                    mode = 2;

                    // With items still null, LoadRoleTask fetches the permissions first; because
                    // mode is 2, its showResult then fills the form and opens the editor.
                    if(selectedRole.items == null){
                        new LoadRoleTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        showEditor();
                    }
                }
                else if(view.getTag(R.id.buttonDelete) != null){
                    int position = (Integer) view.getTag(R.id.buttonDelete);
                    selectedRole = adapter.getItem(position);
                    // Cancel only dismisses the dialog, so mode and selectedRole stay as set here.
                    mode = 3;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Confirm")
                            .setMessage("Are you sure want to delete?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new DeleteRoleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create().show();
                }
                else{
                    int position = (Integer) view.getTag();
                    selectedRole = adapter.getItem(position);
                    mode = 4;

                    // Selection needs the role's permissions loaded; with mode 4, LoadRoleTask
                    // toggles this position once the fetch succeeds.
                    if(selectedRole.items == null){
                        new LoadRoleTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else{
                        adapter.toggleSelection(position);
                    }
                }
            }
        };

        // Both loads run concurrently; showEditor refuses to open while permissions is still null,
        // so the editor depends on the permissions fetch finishing.
        new LoadPermissionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        nameInput = findViewById(R.id.name_input);
        permissionsInput = findViewById(R.id.permissions_input);
        permissionsInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPermissionPicker();
            }
        });

        addButton = findViewById(R.id.add_button);
        // The add button is wired only when the session has flag 150; the sheet callback reapplies
        // the same check every time the sheet collapses.
        if(session.hasFlag(150)){
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mode = 1;
                    titleText.setText(R.string.formAddHeader);
                    showEditor();
                }
            });
        }
        else{
            addButton.setVisibility(View.GONE);
        }

        ExtendedFloatingActionButton editorControl = findViewById(R.id.forma_control);
        editorControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        // These are assigned after the click listeners that use them are built; those listeners
        // only run on later UI events, when the fields are already set.
        titleText = findViewById(R.id.form_title_text);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.editor_layout));
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing is the single reset point: mode returns to idle, the target role is
                // dropped and the inputs and the permission tag are cleared.
                if(newState == BottomSheetBehavior.STATE_COLLAPSED){
                    mode = 0;
                    selectedRole = null;
                    clearForm();
                    addButton.setVisibility(session.hasFlag(150) ? View.VISIBLE : View.GONE);
                }
                else{
                    addButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(View view, float v) {

            }
        });

        fieldViews.put("roleName", nameInput);
        fieldViews.put("permissions", permissionsInput);

        // Back closes the innermost layer first: an open picker, then an open sheet, and only then
        // the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(permissionPicker != null && permissionPicker.isShowing()){
                    permissionPicker.hide();
                }
                else if(bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                else{
                    finish();
                }
            }
        });
    }

    private void clearForm(){
        nameInput.setText("");
        permissionsInput.setText("");
        permissionsInput.setTag(null);
    }

    private void showEditor(){
        // Without the catalogue neither the picker nor the form labels can work, so the editor
        // stays closed.
        if(permissions == null){
            Snackbar.make(addButton, "Missing data, try reopening!", Snackbar.LENGTH_LONG).show();
            return;
        }

        // For an edit whose permissions are missing, LoadRoleTask is started with position -1,
        // which is harmless because position is read only in mode 4; its success path calls back
        // into this method. In add mode nothing is filled, so the form holds what clearForm left.
        if(mode == 2){
            if(selectedRole.items == null){
                new LoadRoleTask(-1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            else{
                fillForm(selectedRole);
            }
        }

        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The text and the permission tag are filled as the picker would fill them, so saving without
     * opening the picker keeps the role's permissions.
     */
    private void fillForm(ItemGroup group){
        setTextOrEmpty(nameInput, group.label);

        StringBuilder messagesBuilder = new StringBuilder();
        ArrayList<CodedMessage> actions = group.items;
        ArrayList ids = new ArrayList();

        if(actions != null){
            for(CodedMessage action: actions ){
                messagesBuilder.append(action.message);
                messagesBuilder.append(" ");
                // Codes are stored as Integer, the same type the picker callback stores, because
                // submitForm and SaveRoleTask read the tag as ArrayList<Integer>. Example:
                // permissions read(3) and write(7) give the text "read write " and the tag [3, 7].
                ids.add(action.code);
            }
        }

        permissionsInput.setText(messagesBuilder.toString());
        permissionsInput.setTag(ids);
    }

    private String toNullableString(Object val){
        // Maps null, the text "null" and the empty string to null; optString gives "" for a
        // missing key. Any other value passes through String.valueOf.
        return val == null || val.equals("null") || val.equals("")? null: String.valueOf(val);
    }

    private void setTextOrEmpty(EditText field, String value){
        field.setText(value == null? "" : value);
    }

    private void openPermissionPicker() {
        ArrayList selectedIds = null;
        // In edit mode the picker starts with the role's loaded permissions checked, converted to
        // long because the picker works with the Long ids in permissionIds; in add mode nothing is
        // preselected.
        if(mode == 2){
            ArrayList<CodedMessage> rolePermissions = selectedRole.items;
            selectedIds = new ArrayList(rolePermissions.size());
            for(CodedMessage permission: rolePermissions){
                selectedIds.add((long) permission.code);
            }
        }

        permissionPicker = new SelectionPanel(context, getWindow().getDecorView().getRootView(), permissionIds, true,
                selectedIds, new SelectionPanel.ItemActionListener() {
            @Override
            public void onItemChecked(long itemId) {}

            @Override
            public void onSelectionChanged(ArrayList selection) {
                // The picker reports Long ids; each is narrowed to int to look up permissionsById
                // and stored as Integer. Example: selection [3L, 7L] sets the tag to [3, 7] and
                // the text to "read write ".
                ArrayList ids = new ArrayList(selection.size());
                StringBuilder labelBuilder = new StringBuilder();
                for(Object id: selection) {
                    int objectId = (int) (long) id;
                    ids.add(objectId);
                    labelBuilder.append(((CodedMessage) permissionsById.get(objectId)).message);
                    labelBuilder.append(" ");
                }
                permissionsInput.setText(labelBuilder.toString());
                permissionsInput.setTag(ids);
            }
        }, new SelectionPanel.NameResolver() {
            @Override
            public String resolveName(long itemId, boolean isSelectedId) {
                // Selected ids resolve to an empty name; every other id resolves to its
                // permission's message.
                return isSelectedId? "": ((CodedMessage) permissionsById.get((int)itemId)).message;
            }
        });
        permissionPicker.show();
    }

    private void submitForm(){
        // Only a non-empty name is sent; otherwise the name field shows the error and takes focus.
        if (nameInput.getText() != null && !nameInput.getText().toString().isEmpty()) {

            List postData = new ArrayList();
            postData.add(new Pair("roleName", nameInput.getText().toString()));

            // With no tag, for example in add mode before the picker was used, no permission pairs
            // are sent.
            ArrayList<Integer> permissions = permissionsInput.getTag() != null?
                    (ArrayList) permissionsInput.getTag() : new ArrayList();
            // The key "permissions" repeats once per id. Example: name "Admin" with tag [3, 7]
            // posts roleName=Admin, permissions=3, permissions=7.
            for(int permissionId: permissions){
                postData.add(new Pair("permissions", permissionId));
            }

            new SaveRoleTask(postData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            nameInput.setError("This field is required");
            nameInput.requestFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadRolesTask extends AsyncTask<Void, String, String>{

        private final ProgressDialog progressDialog;

        public LoadRolesTask() {
            progressDialog = new ProgressDialog(context);
        }

        /**
         * Runs on the background thread. It recreates the list when the reload after an add has
         * set roles to null, and adds each role with null items so that its permissions are loaded
         * on demand.
         */
        private void parseRoles(JSONArray roleArray){
            if(roles == null){
                roles = new ArrayList();
            }
            // A missing data array returns before page is incremented, so the next load asks for
            // the same page again.
            if(roleArray == null) return;

            for (int groupIdx = 0; groupIdx < roleArray.length(); ++groupIdx) {
                JSONObject role = roleArray.optJSONObject(groupIdx);
                if(role == null) continue;
                int id = role.optInt("id", 0);
                String name = toNullableString(role.optString("name"));

                roles.add(new ItemGroup(id, name, null));
            }

            ++page;
            if(adapter == null){
                // The adapter is built only on the first page; each load-more request starts a
                // task for the current page value and ignores index.
                adapter = new TagAdapter(context, roles, lastPage, new LoadMoreListener() {
                    @Override
                    public void onLoadMore(int index) {
                        new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                adapter.setOnItemClickListener(itemClickListener);
                // RecyclerView and adapter changes must happen on the UI thread, so both branches
                // post their update there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setAdapter(adapter);
                    }
                });
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(roles, lastPage);
                    }
                });
            }
        }

        protected String doInBackground(Void... v) {
            JSONObject result = ServerApi.getRolesPage(context, page);

            // On an error page and lastPage are left unchanged, so a retry requests the same page;
            // lastPage is set before parsing because parseRoles passes it to the adapter.
            if (result.optBoolean("error")) return result.optString("error_msg");
            lastPage = result.optBoolean("last_page");

            parseRoles(result.optJSONArray("data"));

            return null;
        }

        protected void showResult(String error) {
            progressDialog.hide();
            if (error != null) {
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String res) {
            showResult(res);
        }
    }

    private class LoadPermissionsTask extends AsyncTask<Void, String, String>{
        /**
         * The lists are created on the first call while permissions is empty, so both start with
         * capacity 0. The id list and the map are then built from the whole catalogue. Example:
         * data [{id:3, name:"read"}] gives permissionIds [3L] and maps 3 to that message; a
         * missing id becomes 0.
         */
        private void parsePermissions(JSONArray sourceArray){
            if(permissions == null){
                permissions = new ArrayList();
                permissionIds = new ArrayList(permissions.size());
                permissionsById = new SparseArray(permissions.size());
            }
            if(sourceArray == null) return;

            for (int l = 0; l < sourceArray.length(); ++l) {
                JSONObject sourceObj = sourceArray.optJSONObject(l);
                if(sourceObj == null) continue;
                int id = sourceObj.optInt("id", 0);
                String name = toNullableString(sourceObj.optString("name"));

                permissions.add(new CodedMessage(id, name));
            }
            for(CodedMessage permission: (ArrayList<CodedMessage>) permissions){
                permissionIds.add((long)permission.code);
                permissionsById.put(permission.code, permission);
            }
        }

        protected String doInBackground(Void... v) {
            JSONObject result = ServerApi.getPermissions(context);

            if (result.optBoolean("error")) return result.optString("error_msg");

            parsePermissions(result.optJSONArray("data"));

            return null;
        }

        /**
         * No progress dialog is used here; a failure only shows a snackbar.
         */
        protected void showResult(String error) {
            if (error != null) {
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(String res) {
            showResult(res);
        }
    }

    private class SaveRoleTask extends AsyncTask<Void, String, String>{

        private final ProgressDialog progressDialog;
        private final List pairs;

        private SaveRoleTask(List pairs) {
            this.pairs = pairs;
            progressDialog = new ProgressDialog(context);
        }

        protected String doInBackground(Void... v) {
            JSONObject result;
            // The endpoint follows mode: 1 adds, 2 edits selectedRole's id, and any other mode
            // returns an error message without making a request.
            if(mode == 1){
                result = ServerApi.addRole(context, pairs);
            }
            else if(mode == 2){
                result = ServerApi.editRole(context, selectedRole.id, pairs);
            }
            else{
                return "Invalid request, try again!";
            }

            if (result.optBoolean("error")){
                // Field errors are matched to inputs through fieldViews on the UI thread; unknown
                // keys are skipped, and the last matching field ends up focused. The summary
                // error_msg is still returned for the snackbar.
                final JSONObject errors = result.optJSONObject("errors");
                if(errors != null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Iterator keys = errors.keys();
                            while(keys.hasNext()){
                                String key = (String) keys.next();
                                if(fieldViews != null){
                                    EditText field = (EditText) fieldViews.get(key);
                                    if(field != null){
                                        field.setError(errors.optString(key));
                                        field.requestFocus();
                                    }
                                }
                            }
                        }
                    });
                }
                return result.optString("error_msg");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected void showResult(String error) {
            progressDialog.hide();
            String message;
            if(error == null){
                message = "Success! data saved";
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // After an add, the list is rebuilt from page 1 after 1000 ms: roles is dropped so
                // parseRoles starts a fresh list, and the existing adapter receives it through
                // setItems.
                if(mode == 1){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page = 1;
                            lastPage = false;
                            roles = null;
                            new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 1000);
                }
                else if(mode == 2){

                    // An edit updates the loaded role in place instead of reloading the list.
                    selectedRole.label = nameInput.getText().toString();

                    // The tag holds the role's permissions or the picker's choice, so items follow
                    // what was saved.
                    ArrayList items = null;
                    if(permissionsInput.getTag() != null){
                        ArrayList<Integer> selectedPermissionIds = (ArrayList) permissionsInput.getTag();
                        items = new ArrayList(selectedPermissionIds.size());
                        for(int permissionId: selectedPermissionIds){
                            // Ids that are not in the loaded catalogue are left out of the role's
                            // items.
                            if(permissionsById.get(permissionId) != null){
                                items.add(permissionsById.get(permissionId));
                            }
                        }
                    }

                    selectedRole.items = items;
                    adapter.notifyDataSetChanged();
                }
            }
            else{
                message = error;
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String res) {
            showResult(res);
        }
    }

    private class LoadRoleTask extends AsyncTask<Void, String, String>{

        private final ProgressDialog progressDialog;
        private final int position;

        public LoadRoleTask(int position) {
            progressDialog = new ProgressDialog(context);
            this.position = position;
        }

        protected String doInBackground(Void... v) {
            // Fetches one role's permissions into selectedRole.items on the background thread.
            JSONObject result = ServerApi.getRolePermissions(context, selectedRole.id);

            if (result.optBoolean("error")) return result.optString("error_msg");

            JSONArray messageArray = result.optJSONArray("data");
            // On this failure or a server error, items stays null, so the next tap on the role
            // fetches again.
            if(messageArray == null) return "Error! could not get data";
            selectedRole.items = new ArrayList();

            for (int l = 0; l < messageArray.length(); ++l) {
                JSONObject permissionObj = messageArray.optJSONObject(l);
                if(permissionObj == null) continue;
                selectedRole.items.add(new CodedMessage(permissionObj.optInt("id"), permissionObj.optString("name")));
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected void showResult(String error) {
            progressDialog.hide();
            if (error != null) {
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
            }
            else {
                // Mode 4 came from a row tap and toggles that row. Any other mode, including the
                // edit path that passed -1, fills the form and opens the editor.
                if(mode == 4){
                    adapter.toggleSelection(position);
                }
                else{
                    fillForm(selectedRole);
                    showEditor();
                }
            }
        }

        @Override
        protected void onPostExecute(String res) {
            showResult(res);
        }
    }

    private class DeleteRoleTask extends AsyncTask<Void, String, String>{

        private final ProgressDialog progressDialog;

        public DeleteRoleTask() {
            progressDialog = new ProgressDialog(context);
        }

        protected String doInBackground(Void... v) {
            // Deletes by selectedRole's id; only after the server reports success is the role
            // removed from the local list, which showResult then hands to the adapter.
            JSONObject result = ServerApi.deleteRole(context, selectedRole.id);

            if (result.optBoolean("error")) return result.optString("error_msg");

            roles.remove(selectedRole);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected void showResult(String error) {
            progressDialog.hide();
            String message;
            if(error == null){
                message = "Success! Role deleted";
                // On success the adapter is given the shortened list. mode stays 3 and
                // selectedRole stays set until the sheet next collapses.
                adapter.setItems(roles, lastPage);
                adapter.notifyDataSetChanged();
            }
            else{
                message = error;
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String res) {
            showResult(res);
        }
    }
}

/*
 * Shows and edits the signed-in user's profile: loads it through ApiClient off the UI thread,
 * fills the edit fields and an initials badge, and lets the user save edits or change the password
 * in a bottom sheet. Three inner AsyncTask classes follow one pattern: show a progress dialog,
 * call ApiClient in doInBackground, then read the "error" flag and "error_msg" from the JSON reply
 * and report through a Snackbar anchored to initialsView. The tasks read the activity's views and
 * context, so onCreate must assign these before any task is built or finishes. Password fields are
 * wiped whenever the sheet collapses.
 */
package com.jallalin.gps.gps.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.gps.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import app.core.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate; each task's ProgressDialog is built with it when the
     * task is constructed, and ApiClient receives it for every request.
     */
    private Context context;
    private TextView initialsView;
    private EditText usernameField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    /**
     * Its state drives back-button handling, and a collapse clears the three password fields
     * through the callback added in onCreate.
     */
    private BottomSheetBehavior bottomSheet;
    private TextView messageView;

    /**
     * Clears field content
     * @param fields EditText array
     */
    private void clearFields(EditText[] fields) {
        for (EditText field : fields) {
            field.setText("");
        }
    }

    /**
     * Check if EditText is empty
     * @param field EditText
     * @return true if empty
     */
    private boolean requireText(EditText field) {
        // Returns true when the field is empty, so callers stop on true; because they return at
        // once, only the first empty field gets the error text and focus.
        if(field.getText() == null || field.getText().toString().isEmpty()) {
            field.setError("This field is required");
            field.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * The message is set before expanding so the sheet never opens showing stale text.
     */
    private void onSheetHintClicked(View view) {
        messageView.setText(R.string.profile_password_sheet_message);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Validates, builds the form pairs and starts ChangePasswordTask; nothing is sent if any check
     * fails.
     */
    private void submitPassword() {
        EditText[] fields = { oldPasswordField, newPasswordField, confirmPasswordField };

        // Checked in order old, new, confirm, so with old and confirm both empty only the old
        // field is flagged.
        for (EditText field : fields) {
            if (requireText(field)) {
                return;
            }
        }

        // For example new "abc" and confirm "abd" fail here and put the error on the confirm
        // field, leaving the sheet open.
        if (!newPasswordField.getText().toString().equals(
                confirmPasswordField.getText().toString())) {
            confirmPasswordField.setError("It should be same as new password");
            confirmPasswordField.requestFocus();
            return;
        }

        // Pair order is old, new, new again; the list is handed to the task unchanged.
        final List fData = new ArrayList<Pair<String, Object>>();
        fData.add(new Pair<String, Object>(
                "old_password",
                oldPasswordField.getText().toString()));
        fData.add(new Pair<String, Object>(
                "new_password1",
                newPasswordField.getText().toString()));
        // Uses the new field's text again, which the equality check above guarantees matches the
        // confirm field.
        fData.add(new Pair<String, Object>(
                "new_password2",
                newPasswordField.getText().toString()));

        new ChangePasswordTask(fData).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void submitProfile() {
        // Only these three are required, and only when visible, so a hidden field never blocks
        // saving; last name and email are sent even when empty.
        EditText[] fields = {usernameField, firstNameField, phoneField};

        for (EditText field : fields) {
            if (field.getVisibility() == View.VISIBLE && requireText(field)) {
                return;
            }
        }

        // All five values are always sent, so the request carries the whole profile, not just
        // changed fields.
        final List fData = new ArrayList<Pair<String, Object>>();
        fData.add(new Pair<String, Object>(
                "username",
                usernameField.getText().toString()));
        fData.add(new Pair<String, Object>(
                "first_name",
                firstNameField.getText().toString()));
        fData.add(new Pair<String, Object>(
                "last_name",
                lastNameField.getText().toString()));
        fData.add(new Pair<String, Object>(
                "email",
                emailField.getText().toString()));
        fData.add(new Pair<String, Object>(
                "phone",
                phoneField.getText().toString()));

        new UpdateProfileTask(fData).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Must run before any task is constructed, since each task's ProgressDialog field reads
        // context in its initializer.
        context = this;

        // up button on title bar
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle("Profile");
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        initialsView = findViewById(R.id.initials);
        usernameField = findViewById(R.id.username);
        firstNameField = findViewById(R.id.first_name);
        lastNameField = findViewById(R.id.last_name);
        emailField = findViewById(R.id.email);
        phoneField = findViewById(R.id.phone);

        // Safe to start before the password views and sheet are bound: onPostExecute is posted to
        // the UI thread and cannot run until onCreate returns, and it touches only the profile
        // fields and initialsView.
        new LoadProfileTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.changeBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitProfile();
                    }
                });

        findViewById(R.id.hint)
                .setOnClickListener(view -> onSheetHintClicked(view));

        oldPasswordField = findViewById(R.id.old_password);
        newPasswordField = findViewById(R.id.new_password);
        confirmPasswordField = findViewById(R.id.confirm_password);
        messageView = findViewById(R.id.sheet_message);

        bottomSheet = BottomSheetBehavior.from(
                findViewById(R.id.layout_bottom_sheet));
        // Any collapse, whether by swipe, back press or a successful password change, empties the
        // password inputs so old entries never reappear.
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int state) {
                // sheet collapsed
                if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    EditText[] fields = {
                            oldPasswordField,
                            newPasswordField,
                            confirmPasswordField
                    };
                    clearFields(fields);
                }
            }

            @Override
            public void onSlide(View view, float v) {}
        });

        findViewById(R.id.submitBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitPassword();
                    }
                });

        // Back finishes only from the collapsed state; any other sheet state (expanded, dragging,
        // settling) collapses first, so an open sheet takes two presses to leave.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bottomSheet.getState()
                        == BottomSheetBehavior.STATE_COLLAPSED) {
                    finish();
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title-bar up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Updates profile
     */
    private class UpdateProfileTask
            extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Created with the activity context at construction, so the task must be built on the UI
         * thread after onCreate set context.
         */
        ProgressDialog progressDialog =
                new ProgressDialog(context);
        private final List<Pair<String, Object>> fields;

        public UpdateProfileTask(List<Pair<String, Object>> fds) {
            fields = fds;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected JSONObject doInBackground(Void... v) {
            return ApiClient.updateProfile(context, fields);
        }

        /**
         * Runs on the UI thread with the ApiClient result.
         */
        protected void onPostExecute(JSONObject response) {
            String msg = null;

            // progressbar invisibility
            progressDialog.cancel();

            // optBoolean gives false when "error" is absent, so a reply without that key counts as
            // success; a missing "error_msg" gives "Error! " with nothing after it.
            if (response.optBoolean("error") == false) {
                msg = "Success! Profile updated";
            } else {
                msg = "Error! " + response.optString("error_msg");
            }

            // result message
            Snackbar.make(initialsView, msg, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Changes user password.
     * Collapses the sheet on success.
     */
    private class ChangePasswordTask
            extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog progressDialog =
                new ProgressDialog(context);
        private final List<Pair<String, Object>> fields;

        public ChangePasswordTask(List<Pair<String, Object>> fds) {
            fields = fds;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected JSONObject doInBackground(Void... v) {
            return ApiClient.changePassword(context, fields);
        }

        /**
         * Same result handling as UpdateProfileTask, plus closing the sheet on success.
         */
        protected void onPostExecute(JSONObject response) {
            String msg = null;

            // progressbar invisibility
            progressDialog.cancel();

            if (response.optBoolean("error") == false) {
                msg = "Success! Password updated";
                // Collapsing triggers the sheet callback, which clears all three password fields.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                msg = "Error! " + response.optString("error_msg");
            }

            // result message
            Snackbar.make(initialsView, msg, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Fetches profile data once at start-up and fills the form and initials badge.
     */
    private class LoadProfileTask
            extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog progressDialog =
                new ProgressDialog(context);

        /**
         * Checks if string is empty or null and returns empty string
         * as output. Returns String representation of object otherwise.
         * @param str String input
         * @return String
         */
        private String stringOrEmpty(Object str) {
            // Maps a null reference or the literal text "null" to empty, so a profile value that
            // is literally "null" is also shown blank.
            return str == null || str.equals("null") ? "" : String.valueOf(str);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected JSONObject doInBackground(Void... v) {
            return ApiClient.getProfileInfo(context);
        }

        protected void onPostExecute(JSONObject response) {
            String msg = null,
                    username = "",
                    firstName = "",
                    lastName = "",
                    email = "",
                    phone = "",
                    nameInitials = "";

            // Fields and initials change only when there is no error and "data" is a JSON object;
            // otherwise the form stays as laid out.
            if (response.optBoolean("error") == false) {
                // optJSONObject yields null when "data" is missing or is not an object, which
                // leads to the "No data received" message.
                final JSONObject data = response.optJSONObject("data");
                if (data != null) {
                        username = stringOrEmpty(data.optString("username"));
                        firstName = stringOrEmpty(data.optString("first_name"));
                        lastName = stringOrEmpty(data.optString("last_name"));
                        email = stringOrEmpty(data.optString("email"));
                        phone = stringOrEmpty(data.optString("phone"));

                        // updating fields
                        usernameField.setText(username);
                        firstNameField.setText(firstName);
                        lastNameField.setText(lastName);
                        emailField.setText(email);
                        phoneField.setText(phone);

                        // getting user initials
                        nameInitials = firstName.isEmpty() ?
                                /* up to 2 first characters of username if
                                name is not set */
                                username.substring(0, Math.min(2, username.length())) :
                                (firstName.substring(0, 1) +  // first name first letter (A)
                                        /* last name first letter if it is
                                        set (B) else first name's second
                                        character, if any (C) */
                                        (lastName.isEmpty()
                                                ? firstName.substring(1, Math.min(2, firstName.length()))
                                                : String.valueOf(lastName.charAt(0))));
                        // Examples for the value computed above: first "Ann", last "Lee" gives
                        // "AL"; first "Ann", no last name gives "An"; first "A", no last name
                        // gives "A"; no first name and username "jo" gives "jo", username "x"
                        // gives "x".
                        initialsView.setText(nameInitials);
                } else {
                    msg = "No data received";
                }

            } else {
                msg = "Error! " + response.optString("error_msg");
            }

            // progressbar invisibility
            progressDialog.hide();

            // result message
            if(msg != null) {
                // msg is set only on the two failure paths, so a successful load shows no
                // Snackbar.
                Snackbar.make(initialsView, msg, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }
}

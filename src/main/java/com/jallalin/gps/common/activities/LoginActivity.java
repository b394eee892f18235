/*
 * Presents a login screen with three modes: password login, one-time-password login, and password
 * reset by OTP. Each network step runs on an AsyncTask. Tab clicks call selectMode, which records
 * loginMode and shows only that mode's inputs; in the OTP modes the OTP and new-password inputs
 * stay hidden until OtpRequestTask reports success. The login button runs attemptLogin and then
 * LoginTask, which posts to the password or OTP endpoint and, for a password login, stores a
 * StatusInfo in TrackerState; PostLoginTask then syncs permissions and routes to MainActivity or
 * GpsMainActivity. The tasks read loginMode when they run, and showProgress swaps the form and
 * spinner around each request.
 */
package com.jallalin.gps.common.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.GpsMainActivity;

import app.core.ApiClient;
import app.core.StatusInfo;
import app.core.TrackerState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
        /**
         * Values held in loginMode. LoginTask branches on them to pick the endpoint and request
         * fields, and OtpRequestTask passes them to ApiClient.generateOtp.
         */
        private static final int LOGIN_BY_PASSWORD = 0, LOGIN_BY_OTP = 1, LOGIN_PASSWORD_CHANGE = 2;

        /**
         * Non-null while a login request is in flight. attemptLogin returns early while it is set,
         * and onPostExecute and onCancelled reset it to null, so a second tap cannot start a
         * parallel login.
         */
        private LoginTask currentLoginTask = null;

        private EditText usernameField, passwordField, otpField, newPasswordField,
                confirmPasswordField;
        TextView passwordModeTab, otpModeTab, changePasswordModeTab;
        private View loginForm, progressBar, passwordLayout, otpLayout,
                newPasswordLayout, confirmPasswordLayout;

        private Button loginButton, otpRequestButton, changePasswordButton;

        Context context;
        SharedPreferences prefs;
        /**
         * Starts as password login before any tab is clicked. selectMode changes it, and the tasks
         * and callbacks read it when they run, not when they are created.
         */
        private int loginMode=LOGIN_BY_PASSWORD;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);
            context=this;
            // The "JallalinGPS" file is shared with MainActivity. It holds the CSRF token, the last
            // username, user_name and selected_module.
            prefs = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);

            usernameField = findViewById(R.id.username);
            passwordField = findViewById(R.id.password);
            otpField = findViewById(R.id.otp);
            newPasswordField = findViewById(R.id.new_password);
            confirmPasswordField = findViewById(R.id.confirm_password);

            passwordLayout=findViewById(R.id.password_layout);
            otpLayout=findViewById(R.id.otp_layout);
            newPasswordLayout=findViewById(R.id.new_password_layout);
            confirmPasswordLayout=findViewById(R.id.confirm_password_layout);

            passwordModeTab = findViewById(R.id.password_mode_tab);
            passwordModeTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMode(LOGIN_BY_PASSWORD);
                }
            });
            otpModeTab = findViewById(R.id.otp_mode_tab);
            otpModeTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMode(LOGIN_BY_OTP);
                }
            });
            changePasswordModeTab = findViewById(R.id.change_password_mode_tab);
            changePasswordModeTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMode(LOGIN_PASSWORD_CHANGE);
                }
            });

            loginButton = findViewById(R.id.login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        attemptLogin();
                }
            });

            otpRequestButton = findViewById(R.id.request_otp_button);
            otpRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestOtp();
                }
            });

            changePasswordButton= findViewById(R.id.submit_button);
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changePassword();
                }
            });

            loginForm = findViewById(R.id.login_form);
            progressBar = findViewById(R.id.progress_bar);
        }

        private void attemptLogin() {
            // Guards against double submission while a LoginTask is still running.
            if (currentLoginTask != null) {
                return;
            }

            // Clears earlier errors so that only the first failing check below shows a message.
            usernameField.setError(null);
            passwordField.setError(null);
            otpField.setError(null);

            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String otp = otpField.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // The checks stop at the first failure, so an empty username wins over an empty
            // password, which wins over an empty OTP. The password is checked only in password
            // mode, and the OTP only in OTP mode.
            if (TextUtils.isEmpty(username)) {
                usernameField.setError(getString(R.string.error_field_required));
                focusView = usernameField;
                cancel = true;
            } else if (loginMode==LOGIN_BY_PASSWORD && TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            } else if(loginMode==LOGIN_BY_OTP&&TextUtils.isEmpty(otp)){
                otpField.setError(getString(R.string.error_field_required));
                focusView = otpField;
                cancel = true;
            }

            if (cancel) {
                // focusView is non-null here because every branch that sets cancel also sets it.
                focusView.requestFocus();
            } else {
                showProgress(true);
                // All three values are handed over, and LoginTask sends either the password or the
                // OTP according to loginMode. This uses the default execute, while the OTP and
                // password-change tasks use THREAD_POOL_EXECUTOR.
                currentLoginTask = new LoginTask(username, password, otp);
                currentLoginTask.execute((Void) null);
            }
        }

        /**
         * Only the username is validated before asking for an OTP. Which inputs appear next is
         * decided in OtpRequestTask.onPostExecute from the server reply and loginMode.
         */
        private void requestOtp() {
            usernameField.setError(null);
            String username = usernameField.getText().toString();
            boolean cancel = false;
            View focusView = null;

            if (TextUtils.isEmpty(username)) {
                usernameField.setError(getString(R.string.error_field_required));
                focusView = usernameField;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                showProgress(true);
                // No reference to this task is kept, unlike currentLoginTask, and it reads
                // loginMode when it runs, so the same button requests an OTP for whichever mode is
                // current.
                new OtpRequestTask(username).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Checks username, OTP, new password and confirmation in that order, stopping at the first
         * empty one. The two passwords are compared only once all four are filled; for example,
         * new "abc" with confirm "abd" puts the mismatch error on the confirmation field.
         */
        private void changePassword() {
            usernameField.setError(null);
            otpField.setError(null);
            newPasswordField.setError(null);
            confirmPasswordField.setError(null);

            String username = usernameField.getText().toString();
            String otp = otpField.getText().toString();
            String password = newPasswordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();

            boolean cancel = false;
            View focusView = null;

            if (TextUtils.isEmpty(username)) {
                usernameField.setError(getString(R.string.error_field_required));
                focusView = usernameField;
                cancel = true;
            } else if(TextUtils.isEmpty(otp)){
                otpField.setError(getString(R.string.error_field_required));
                focusView = otpField;
                cancel = true;
            } else if (TextUtils.isEmpty(password)) {
                newPasswordField.setError(getString(R.string.error_field_required));
                focusView = newPasswordField;
                cancel = true;
            } else if(TextUtils.isEmpty(confirmPassword)){
                confirmPasswordField.setError(getString(R.string.error_field_required));
                focusView = confirmPasswordField;
                cancel = true;
            }

            if(!cancel){
                if(!password.equals(confirmPassword)){
                    confirmPasswordField.setError(getString(R.string.error_passwords_dont_match));
                    focusView = confirmPasswordField;
                    cancel = true;
                }
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                showProgress(true);
                // Both the new password and its confirmation are sent, the same pair that was just
                // compared.
                new PasswordChangeTask(username, otp, password, confirmPassword).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }


        /**
         * Runs one login attempt and returns a status that onPostExecute maps to the UI: 0
         * success, 1 generic or invalid-OTP failure, 2 rejected credentials, 3 SLIMIT, -1 and -2
         * connection dialogs, or any other HTTP status with errorMessage set.
         */
        public class LoginTask extends AsyncTask<Void, Void, Integer> {

            private final String username, password, otp;
            /**
             * Replaced by server text for SLIMIT and for non-200 replies. onPostExecute shows it
             * only in its final branch.
             */
            private String errorMessage = "Unknown Error";

            LoginTask(String username, String password, String otp) {
                this.username = username;
                this.password = password;
                this.otp = otp;
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                List<Pair<String, String>> params = new ArrayList<>();
                // The CSRF token is read from the shared preferences file and sent as a form
                // field, with a default when none is stored.
                params.add(new Pair<>("csrfmiddlewaretoken", prefs.getString("csrftoken_value", "")));
                params.add(new Pair<>("username", username));
                String endUrl="";
                // Any mode other than password login takes the OTP branch and endpoint, including
                // the password-change mode.
                if(loginMode==LOGIN_BY_PASSWORD){
                    params.add(new Pair<>("password", password));
                    endUrl="/json/login/";
                }else {
                    params.add(new Pair<>("otp", otp));
                    endUrl="/json/otp/perform/1/";
                }
                params.add(new Pair<>("login", "Login"));
                // The returned object carries response_code, content_type and the raw body under
                // response, which are the keys read below.
                JSONObject response = ApiClient.sendRequest(
                        context, "https://app.tracker.example",
                        endUrl, "POST", params);
                try {
                    // Codes -1 and -2 are passed through as they are, and onPostExecute shows them
                    // as dialogs rather than field errors.
                    int responseCode = response.getInt("response_code");
                    if (responseCode == 200) {
                        String contentType = response.getString("content_type");
                        // A 200 reply without a JSON content type skips everything below and ends
                        // at the final return 1.
                        if (contentType.contains("json")) {
                            JSONObject jsonObject = new JSONObject(
                                    response.getString("response"));
                            // Password replies are judged by the login field, whose recognised
                            // values are SUCCESS, UNAUTH and SLIMIT. OTP replies are judged by the
                            // error boolean instead.
                            if(loginMode==LOGIN_BY_PASSWORD) {
                                boolean loginSuccess = jsonObject.getString("login")
                                        .equals("SUCCESS");
                                if (loginSuccess) {
                                    TrackerState appState = TrackerState.getInstance();
                                    JSONObject customerJson = jsonObject.getJSONObject(
                                            "customer");
                                    // modules is optional, and a missing array yields an empty
                                    // list. od and sd default to 0 and -1 when absent, while id,
                                    // name, ent_state and b_mode must be present or the
                                    // JSONException path returns 1.
                                    JSONArray modulesArray=customerJson.optJSONArray("modules");
                                    List<Integer> modules=new ArrayList<>();
                                    if(modulesArray!=null){
                                        for (int i = 0; i < modulesArray.length(); i++){
                                            modules.add(modulesArray.getInt(i));
                                        }
                                    }
                                    // PostLoginTask and MainActivity later read this StatusInfo
                                    // back from TrackerState to decide which module screens to
                                    // offer.
                                    appState.setConfig(new StatusInfo(
                                            customerJson.getInt("id"),
                                            customerJson.getString("name"),
                                            customerJson.getInt("ent_state"),
                                            customerJson.getInt("b_mode"),
                                            customerJson.optInt("od",0),
                                            customerJson.optInt("sd",-1),
                                            modules
                                    ));
                                    // optString gives an empty string when perms is absent, and
                                    // that value is still passed to savePermissions.
                                    String permsString = jsonObject.optString("perms");
                                    ApiClient.savePermissions(context, permsString);

                                    if (jsonObject.has("user_name")) {
                                        String userName = jsonObject.getString("user_name");
                                        prefs.edit().putString("user_name", userName).apply();
                                    }
                                    return 0;
                                } else {
                                    // UNAUTH returns 2, which onPostExecute shows as incorrect
                                    // credentials on the password field. Any other non-SUCCESS
                                    // value except SLIMIT returns 1.
                                    if (jsonObject.getString("login").
                                            equals("UNAUTH"))
                                        return 2;
                                    else if (jsonObject.getString("login").
                                            equals("SLIMIT")) {
                                        // For SLIMIT, the server's error_msg is kept. If data
                                        // holds a non-empty token, DDLoginActivity is started with
                                        // the token and the excess count, and this screen
                                        // finishes. Either way 3 is returned.
                                        errorMessage =
                                                jsonObject.getString("error_msg");
                                        JSONObject data = jsonObject.optJSONObject("data");
                                        if(data!=null) {
                                            String token = data.optString("token");
                                            if(!token.isEmpty()){
                                                int deviceExcess = data.optInt("excess");
                                                Intent intent = new Intent(context,
                                                        DDLoginActivity.class);
                                                intent.putExtra("token", token);
                                                intent.putExtra("excess", deviceExcess);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                        return 3;
                                    }
                                    else return 1;
                                }
                            }else if(!jsonObject.getBoolean("error")){
                                return 0;
                            }
                            else {
                                // OTP logins can also report SLIMIT and are handled as in the
                                // password branch. A reply with no login field makes getString
                                // throw, and the catch leads to return 1.
                                if(loginMode==LOGIN_BY_OTP && jsonObject.getString("login").equals("SLIMIT")) {
                                    errorMessage =
                                            jsonObject.getString("error_msg");
                                    JSONObject data = jsonObject.optJSONObject("data");
                                    if(data!=null) {
                                        String token = data.optString("token");
                                        if(!token.isEmpty()){
                                            int deviceExcess = data.optInt("excess");
                                            Intent intent = new Intent(context,
                                                    DDLoginActivity.class);
                                            intent.putExtra("token", token);
                                            intent.putExtra("excess", deviceExcess);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                    return 3;
                                }
                                else return 1;
                            }
                        }
                    } else if(responseCode==-1){
                        return -1;
                    } else if(responseCode==-2){
                        return -2;
                    }
                    else {
                        // Any other HTTP status, for example 500 with body "oops", gives
                        // errorMessage "500: oops" and returns 500, which onPostExecute's final
                        // branch shows on the active field.
                        errorMessage = responseCode+": "+response.getString("response");
                        return responseCode;
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field in any reply ends here and becomes the generic
                    // failure 1.
                    e.printStackTrace();
                }
                return 1;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // Clears the guard first so that a new attempt is allowed whatever the outcome.
                currentLoginTask = null;

                String mTitle = "", mText = "";
                boolean showDialog = false;

                if (result == 0) {
                    // Remembers the username in the shared file. It also removes the FCM token,
                    // its registered flag and perms_ts from the preferences file named after that
                    // username.
                    prefs.edit().putString("username", username).apply();
                    context.getSharedPreferences(username, MODE_PRIVATE)
                            .edit()
                            .remove("fcm_token")
                            .remove("fcm_token_registered")
                            .remove("perms_ts")
                            .apply();
                    // The progress view stays up, because PostLoginTask finishes this activity
                    // after routing.
                    new PostLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showProgress(false);
                    View focusView = null;
                    // Result 3 has no branch of its own. It reaches the final else and shows
                    // errorMessage on the active field.
                    if (result == 2) {
                        passwordField.setError(getString(R.string
                                .error_incorrect_login_credentials));
                        focusView = passwordField;
                    } else if (result == 1) {
                        if(loginMode == LOGIN_BY_PASSWORD) {
                            passwordField.setError(getString(R.string
                                    .error_unknown));
                            focusView = passwordField;
                        } else {
                            otpField.setError(getString(R.string.error_invalid_otp));
                            focusView = otpField;
                        }
                    } else if(result == -1) {
                        showDialog = true;
                        mTitle = "Connection Error!";
                        mText = "Could not connect to server. It could be due to slow internet connection." +
                                " Try closing and re-opening the app";
                    } else if(result == -2) {
                        showDialog = true;
                        mTitle = "No Internet!";
                        mText = "Not connected to internet. Please check your internet connection.";
                    }
                    else{
                        // Covers 3 and every HTTP status: the text goes on the password field in
                        // password mode and on the OTP field otherwise.
                        EditText field = loginMode == LOGIN_BY_PASSWORD ? passwordField : otpField;
                        field.setError(errorMessage);
                        focusView = field;
                    }
                    // Connection errors show a dialog instead of focusing a field
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                }

                if(showDialog) {
                    // The dialog cannot be dismissed by Back. Exit finishes the activity, and Try
                    // Again only focuses the username so the form can be resubmitted.
                    new AlertDialog.Builder(context)
                            .setTitle(mTitle)
                            .setMessage(mText)
                            .setCancelable(false)
                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton("Try Again",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            usernameField.requestFocus();
                                        }
                                    })
                            .create().show();
                }
            }

            @Override
            protected void onCancelled() {
                // Resets the same state as onPostExecute so the form is usable again after
                // cancellation.
                currentLoginTask = null;
                showProgress(false);
            }
        }

        /**
         * Syncs customer data and permissions off the main thread, then opens the module picker
         * when the config has codes, or goes straight to GPS otherwise. Finishing keeps Back from
         * returning to login.
         */
        private class PostLoginTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                ApiClient.syncCustomerWithPerms(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                StatusInfo config = TrackerState.getInstance().getConfig();
                Intent i;
                if(config.hasCodes()){
                    i=new Intent(context, MainActivity.class);
                } else{
                    i = new Intent(context, GpsMainActivity.class);
                }
                startActivity(i);
                finish();
            }
        }

        /**
         * Clearing the text as well as hiding it keeps old input from being sent after a mode
         * switch.
         */
        private void hideAndClear(EditText field){
            field.setText(null);
            field.setVisibility(View.GONE);

        }

        /**
         * Each case sets the visibility of every input, layout and button it handles, so the
         * result does not depend on the previous mode. Password mode shows the password input and
         * login button. The two OTP modes start from the same layout, with only the username and
         * the OTP request button, and differ only in the loginMode they leave behind.
         */
        private void selectMode(int mode){
            this.loginMode=mode;
            usernameField.setVisibility(View.VISIBLE);
            switch (mode){
                case LOGIN_BY_PASSWORD:
                    otpModeTab.setVisibility(View.VISIBLE);
                    passwordField.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.VISIBLE);

                    passwordModeTab.setVisibility(View.GONE);
                    // OTP and new-password inputs are cleared so that values typed in another mode
                    // are not shown or sent later.
                    hideAndClear(otpField); otpLayout.setVisibility(View.GONE);
                    hideAndClear(newPasswordField); newPasswordLayout.setVisibility(View.GONE);
                    hideAndClear(confirmPasswordField);
                    confirmPasswordLayout.setVisibility(View.GONE);

                    otpRequestButton.setVisibility(View.GONE);
                    changePasswordButton.setVisibility(View.GONE);
                    break;
                case LOGIN_BY_OTP:

                    // Only the username and the request button remain. OtpRequestTask reveals the
                    // OTP input and login button once the server confirms.
                    otpRequestButton.setVisibility(View.VISIBLE);
                    passwordModeTab.setVisibility(View.VISIBLE);
                    otpModeTab.setVisibility(View.GONE);
                    hideAndClear(otpField);otpLayout.setVisibility(View.GONE);
                    hideAndClear(passwordField); passwordLayout.setVisibility(View.GONE);
                    hideAndClear(newPasswordField); newPasswordLayout.setVisibility(View.GONE);
                    hideAndClear(confirmPasswordField);
                    confirmPasswordLayout.setVisibility(View.GONE);
                    loginButton.setVisibility(View.GONE);
                    changePasswordButton.setVisibility(View.GONE);
                    break;
                // Same starting layout as OTP login. OtpRequestTask shows the new-password pair
                // and submit button instead of the login button, because loginMode is not OTP
                // login.
                case (LOGIN_PASSWORD_CHANGE):
                    otpRequestButton.setVisibility(View.VISIBLE);
                    passwordModeTab.setVisibility(View.VISIBLE);
                    otpModeTab.setVisibility(View.GONE);
                    hideAndClear(otpField); otpLayout.setVisibility(View.GONE);
                    hideAndClear(passwordField); passwordLayout.setVisibility(View.GONE);
                    hideAndClear(newPasswordField); newPasswordLayout.setVisibility(View.GONE);
                    hideAndClear(confirmPasswordField);
                    confirmPasswordLayout.setVisibility(View.GONE);
                    loginButton.setVisibility(View.GONE);
                    changePasswordButton.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Fades between the form and the progress bar. Visibility is set at once and again in
         * onAnimationEnd, so the end state matches show while alpha animates.
         */
        private void showProgress(final boolean show) {
            // The system's short animation duration, used for both fades.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }

        /**
         * Asks the server for an OTP for the entered username, then reveals the inputs the next
         * step needs.
         */
        private class OtpRequestTask extends AsyncTask<Void, Void, JSONObject>{
            private String username;
            OtpRequestTask (String username) {this.username = username;}

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // The current loginMode is passed along with the username.
                return ApiClient.generateOtp(context,loginMode, username);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                showProgress(false);
                // A null response only hides the progress bar and shows no error.
                if(response!=null){
                    try {
                        if(!response.getBoolean("error")){
                            otpField.setVisibility(View.VISIBLE);
                            otpLayout.setVisibility(View.VISIBLE);

                            // setError is used to show the confirmation text next to the OTP
                            // input.
                            otpField.setError("Login OTP generated. It's valid for 5 minutes.");
                            otpField.requestFocus();
                            // OTP login needs only the login button. Any other mode reaching here,
                            // which selectMode limits to password change, needs the new-password
                            // pair and the submit button.
                            if(loginMode==LOGIN_BY_OTP)
                                loginButton.setVisibility(View.VISIBLE);
                            else {
                                newPasswordField.setVisibility(View.VISIBLE);
                                newPasswordLayout.setVisibility(View.VISIBLE);
                                confirmPasswordField.setVisibility(View.VISIBLE);
                                confirmPasswordLayout.setVisibility(View.VISIBLE);
                                changePasswordButton.setVisibility(View.VISIBLE);
                            }
                            // Hiding the request button stops another OTP request until a mode is
                            // selected again.
                            otpRequestButton.setVisibility(View.GONE);
                        } else {
                            usernameField.setError(response.getString("error_msg"));
                            usernameField.requestFocus();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Sends the username, OTP and both passwords to reset the password. On success it returns
         * to password mode with a confirmation dialog; otherwise it puts the server message on the
         * confirmation field.
         */
        private class PasswordChangeTask extends AsyncTask<Void, Void, JSONObject>{
            private String username, otp, newPassword, confirmPassword;
            PasswordChangeTask(String username, String otp, String password, String confirmPassword){
                this.username=username;
                this.otp=otp;
                this.newPassword =password;
                this.confirmPassword=confirmPassword;
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                return ApiClient.resetPasswordWithOtp(context,username,otp, newPassword,
                        confirmPassword);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                showProgress(false);
                if(response!=null){
                    try {
                        if(!response.getBoolean("error")){
                            // selectMode clears the OTP and new-password inputs but keeps the
                            // username, so the user can log in straight away.
                            selectMode(LOGIN_BY_PASSWORD);
                            new AlertDialog.Builder(context)
                                    .setTitle("Success!")
                                    .setMessage("Password changed successfully.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // The OK button only closes the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .create().show();
                        } else {
                            // Every server-reported error is shown on the confirmation field,
                            // whatever input it concerns.
                            confirmPasswordField.setError(response.getString("error_msg"));
                            confirmPasswordField.requestFocus();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

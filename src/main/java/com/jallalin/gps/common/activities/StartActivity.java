/*
 * Runs the app's startup gate: it requires a stored terms agreement, then checks runtime
 * permissions, then runs a login check and an in-app update check side by side. The login check
 * runs on a background thread through StartupCheckTask and picks the next activity. The update
 * check may start an immediate or flexible update flow, or show an install prompt for a downloaded
 * update. Both paths end in launchNext, which starts the chosen activity only on its second call,
 * so the app moves on only when both have reported. The two paths share the preferences,
 * nextIntent, updateMode and the readyToProceed flag.
 */
package com.jallalin.gps.common.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BmsMainActivity;
import com.jallalin.gps.dauth.activities.DAuthMainActivity;
import com.jallalin.gps.dbms.activities.DbmsMainActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;

import app.core.CookiePersistence;
import app.core.JallalinApi;
import app.core.StatusInfo;
import app.core.TrackerState;
import app.logging.Logger;
import app.update.AppUpdateInfo;
import app.update.AppUpdateManager;
import update.AppUpdateManagerFactory;
import app.update.AppUpdateOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that runs when app first opens.
 * Internet, location permissions are requested.
 * Checks if login is valid.
 */
public class StartActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    /**
     * Posted once the screen is laid out: it hides the action bar, makes the start view full
     * screen with sticky immersive flags, then starts the permission check that leads to all
     * background work.
     */
    private final Runnable proceedRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            checkPermissions();
        }
    };
    private Context appContext;
    private View contentView;
    private Intent nextIntent;
    private Intent launchIntent;
    private int updateMode;
    private SharedPreferences prefs;
    /**
     * Set on the first launchNext call, so the second call, from whichever of the login and update
     * checks finishes last, does the launch.
     */
    private boolean readyToProceed = false;

    /**
     * Two-call gate. Example: the login check finishes first and calls this, which only sets
     * readyToProceed. The update check then calls it, and the stored nextIntent starts and this
     * activity finishes. If the login check never set nextIntent, the login screen is used.
     */
    private void launchNext() {
        if (readyToProceed) {
            if (nextIntent == null) {
                nextIntent = new Intent(appContext, LoginActivity.class);
            }

            startActivity(nextIntent);
            finish();
        }

        readyToProceed = true;
    }

    private void checkPermissions() {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below Android M permissions are granted at install time, so the code skips the runtime
        // checks and goes straight to background work.
        if (sdkVersion >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.INTERNET) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.INTERNET);
            }

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }

            // Storage permission is requested only below Android R.
            if (sdkVersion < Build.VERSION_CODES.R &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (!permissions.isEmpty()) {
                String[] permissionsArray = new String[permissions.size()];
                permissions.toArray(permissionsArray);
                // Request code 999 is matched in onRequestPermissionsResult. The early return
                // stops background work from starting until the user answers; the result handler
                // starts it instead.
                requestPermissions(permissionsArray, 999);
                return;
            }
        }

        startBackgroundWork();
    }

    private void checkForAppUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.getAppUpdateManager(appContext);

        // Fetch the update info and handle it once available.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(info -> handleUpdateInfo(appUpdateManager, info))
                .addOnFailureListener(this::onUpdateCheckFailed);
    }

    private void postSplashRunnable() {
        // Removing any pending copy first keeps only one proceed runnable queued, so permissions
        // are not checked twice.
        handler.removeCallbacks(proceedRunnable);
        handler.post(proceedRunnable);
    }

    private void showInstallPrompt(AppUpdateManager appUpdateManager) {
        AlertDialog alertDialog = new AlertDialog.Builder(appContext)
                .setTitle("Install Update")
                .setMessage("An update has been downloaded.")
                .setPositiveButton("Install", (dialog, which) -> completeUpdateInstall(appUpdateManager, dialog, which))
                .setNegativeButton("Later", this::onLaterClicked)
                .create();

        alertDialog.show();
    }

    /**
     * Chooses the update mode from the update info and either starts the update flow or lets the
     * launch go on. Example: staleness 10 days, priority 2, immediate allowed gives mode 1.
     * Staleness 3, priority 1, flexible allowed and availability 3 leaves mode -1, so no flow
     * starts and launchNext is called.
     */
    private void handleUpdateInfo(AppUpdateManager appUpdateManager, AppUpdateInfo updateInfo) {
        // Install status 11: an update has already been downloaded, offer to install it.
        if (updateInfo.getInstallStatus() == 11) {
            showInstallPrompt(appUpdateManager);
            return;
        }

        // updateMode stays -1 unless a mode is chosen below; onActivityResult later reads it to
        // tell immediate from flexible flows.
        updateMode = -1;
        int type = updateInfo.getUpdateAvailability();

        // Availability 2: update available, 3: developer triggered update in progress
        if (type == 2 || type == 3) {
            // Update type 1 is immediate, 0 is flexible.
            Integer stalenessDays = updateInfo.getClientVersionStalenessDays();

            // A null staleness counts as -1, so only priority can trigger an immediate update when
            // the staleness is unknown.
            if (((stalenessDays == null ? -1 : stalenessDays) > 7
                    || updateInfo.getUpdatePriority() >= 4)
                    && updateInfo.isUpdateTypeAllowed(1)) {
                // Immediate request if the update has been available for more than 7 days
                // or its priority is 4 or higher

                updateMode = 1;
            } else if (updateInfo.isUpdateTypeAllowed(0)) {
                // Flexible update only when an update is available

                if (type == 2)
                    updateMode = 0;
            } else {
                Logger.tag("StartActivity").debug("Update available, in-app not allowed.");
            }
        }

        if (updateMode > -1) {
            try {
                // Request code 44462 routes the flow's result to onActivityResult. If starting the
                // flow throws, the error is logged and the launch proceeds as if there were no
                // update.
                appUpdateManager.startUpdateFlow(updateInfo, this, AppUpdateOptions.forUpdateType(updateMode).build(), 44462);
            } catch (Exception ex) {
                Logger.tag("StartActivity").logThrowableWithMessage(ex, "Update failed");
                launchNext();
            }
        } else {
            launchNext();
        }
    }

    /**
     * A failed update check counts as the update path's report, so startup still proceeds once the
     * login check is done.
     */
    private void onUpdateCheckFailed(Exception ex) {
        Logger.tag("StartActivity").logThrowableWithMessage(ex, "Update check failed");
        launchNext();
    }

    /**
     * Called from the install prompt's Install button to install the update that has already been
     * downloaded.
     */
    private static void completeUpdateInstall(AppUpdateManager appUpdateManager, DialogInterface dialogInterface, int i) {
        appUpdateManager.completeUpdate();
    }

    private void onLaterClicked(DialogInterface dialog, int which) {
        // Continue launching without installing the update
        launchNext();
    }

    /**
     * Closes the start screen when the user confirms the permission dialog; appContext is this
     * activity, set in onCreate.
     */
    private void onPermissionDenied(DialogInterface dialog, int which) {
        ((StartActivity) appContext).finish();
    }

    /**
     * The login check runs on the shared thread pool while the update check starts at the same
     * time; each later calls launchNext once.
     */
    private void startBackgroundWork() {
        new StartupCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        checkForAppUpdate();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results of the update flow started in handleUpdateInfo are handled here.
        if (requestCode == 44462) {
            if (resultCode != Activity.RESULT_OK) {
                Logger.tag("StartActivity").warn("Update failed! Result code: %s", resultCode);

                // If an immediate update is cancelled, the app is closed.
                if (resultCode == Activity.RESULT_CANCELED && updateMode == 1) {
                    Logger.tag("StartActivity").debug("User cancelled critical update.");
                    finish();
                }
            }

            // Do not launch the next activity for an immediate update, unless its flow failed
            if (updateMode == 1 && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)) {
                return;
            }

            // Flexible update: let the app load
            // while the download continues in the background
            launchNext();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        prefs = this.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
        boolean agreed = prefs.getBoolean("terms_agreed", false);

        // Without stored agreement only the terms screen is shown and the method returns early.
        // contentView then stays null, which is why onPostCreate checks the flag again before
        // posting the runnable.
        if (!agreed) {
            setContentView(R.layout.activity_terms);

            // Setup terms text
            TextView textView = findViewById(R.id.terms_text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // Set the OK button click listener
            View okButton = findViewById(R.id.actionOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The agreement is saved before StartActivity is restarted, so the fresh
                    // instance takes the normal startup path.
                    getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putBoolean("terms_agreed", true).apply();
                    startActivity(new Intent(appContext, StartActivity.class));
                    finish();
                }
            });

            return;
        }

        // Load from resources
        setContentView(R.layout.activity_start);
        contentView = findViewById(R.id.start_container);
        launchIntent = this.getIntent();

        // Disable tracker
        TrackerState.getInstance().setEnabled(false);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // prefs was set in onCreate before the terms check, so it is never null here.
        boolean agreed = prefs.getBoolean("terms_agreed", false);
        if (!agreed) {
            return;
        }

        postSplashRunnable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 999) {
            boolean granted = true;
            // The result counts as granted only if every entry is PERMISSION_GRANTED; an empty
            // grantResults array leaves granted true.
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (!granted) {
                // The dialog cannot be cancelled, and its only button closes the activity, so
                // startup cannot continue without every permission.
                AlertDialog alertDialog = new AlertDialog.Builder(appContext)
                        .setTitle("Permission not granted!")
                        .setMessage("Please grant all the permissions to the app in order to work it properly.")
                        .setCancelable(false)
                        .setPositiveButton("OK", this::onPermissionDenied)
                        .create();

                alertDialog.show();
            } else {
                startBackgroundWork();
            }
        }
    }

    /**
     * An {@link AsyncTask} to check login status.
     */
    private class StartupCheckTask extends AsyncTask<Void, Integer, Integer> {
        /*
         * Checks if login is stored and valid.
         * First we load the permissions of this user,
         * then sync customer with server.
         */
        protected Integer checkLoginStatus(Void... params) {
            String username = prefs.getString("username", "");

            // Restore permissions for this user
            SharedPreferences userPrefs = getSharedPreferences(username, Context.MODE_PRIVATE);
            // The module permissions come from a preferences file named after the stored username;
            // with no saved user, the name is empty.
            String userPerms = userPrefs.getString("perms", null);
            JallalinApi.storeModulePermissions(userPerms);

            // Up to 5 attempts: -3 counts as two attempts, -1 is retried,
            // any other status ends the loop
            int status = -1000;
            // Example: three calls in a row that return -3 end the loop after three calls (i goes
            // 0, 2, 4, then 6), while five returns of -1 use all five calls. The loop always runs
            // at least once, so -1000 is never returned.
            for (int i = 0; i < 5; i++) {
                status = JallalinApi.syncCustomerWithPerms(appContext);

                if (status == -3)
                    i++;
                else if (status != -1)
                    break;
            }

            return status;
        }

        /*
         * Launches next activity depending on
         * the status of login and last selected module.
         */
        protected void onStatusResult(Integer result) {
            // Status 2: launch the login screen
            if (result == 2) {
                nextIntent = new Intent(appContext, LoginActivity.class);

                // Launch login activity
                launchNext();
                return;
            }

            // Status -1: connection error, -2: no internet
            if (result == -1
                    || result == -2) {
                // Only -1 gets the manual login button; both dialogs cannot be cancelled and Exit
                // closes the activity.
                String title, message;
                if (result == -2) {
                    title = "No Internet!";
                    message = "Not connected to internet. Please check your internet connection.";
                } else {
                    title = "Connection Error!";
                    message = "Could not connect to server. It could be due to slow internet connection." +
                            "Try closing and re-opening the app";
                }

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appContext)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Exit", (dialog, which) -> finish());

                // Allow user to login manually on connection errors
                if (result == -1) {
                    alertBuilder.setNegativeButton("Try Manual Login", (dialog, which) ->
                    {
                        startActivity(new Intent(appContext, LoginActivity.class));
                        finish();
                    });
                }

                alertBuilder.create().show();
                return;
            }

            // The customer config loaded by the sync decides which module screen opens.
            StatusInfo config = TrackerState.getInstance().getConfig();
            // Any other result without a loaded customer, such as repeated timeouts, falls back
            // to the login screen.
            if (config == null) {
                launchNext();
                return;
            }

            // Without module codes the GPS activity is launched
            boolean launchGps = !config.hasCodes();

            Class<?> nextActivity = GpsMainActivity.class;

            if (!launchGps) {
                // Example: a saved module 8 found in the config opens DbmsMainActivity. A saved 3
                // found in the config opens MainActivity, and a code not in the config clears the
                // saved choice and opens MainActivity. The value -1 means no module is saved;
                // whether it counts as accessible depends on containsCode.
                int lastSelected = prefs.getInt("selected_module", -1);

                // Module 0 keeps the GPS activity
                if (lastSelected != 0) {
                    boolean accessible = config.containsCode(lastSelected);
                    nextActivity = MainActivity.class;

                    if (accessible) {
                        // Get activity for the last selected module
                        switch (lastSelected) {
                            case 6:
                            case 7:
                                nextActivity = BmsMainActivity.class;
                                break;
                            case 8:
                                nextActivity = DbmsMainActivity.class;
                                break;
                            case 9:
                                nextActivity = DAuthMainActivity.class;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Remove inaccessible module and go to modules screen
                        prefs.edit().remove("selected_module").apply();
                    }
                }
            } else {
                // Without module codes any saved module choice is cleared, so a later start with
                // codes does not reuse it.
                prefs.edit().remove("selected_module").apply();
            }

            Intent intent = new Intent(appContext, nextActivity);
            // Launch data is copied with defaults: track false, asset_id -1, and asset_name null
            // when missing.
            if (launchIntent != null) {
                // Pass along the launch data to the next activity
                int fragId = launchIntent.getIntExtra("fragment_id", -1);

                // Forward the fragment id only if it is valid
                if (fragId > 0)
                    intent.putExtra("fragment_id", launchIntent.getIntExtra("fragment_id", R.id.nav_live_tracks));

                intent.putExtra("track", launchIntent.getBooleanExtra("track", false));
                intent.putExtra("asset_id", launchIntent.getIntExtra("asset_id", -1));
                intent.putExtra("asset_name", launchIntent.getStringExtra("asset_name"));
            }

            nextIntent = intent;

            // Launch the activity
            launchNext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Restore the stored session from preferences
            CookiePersistence.restoreSessionCookies(prefs);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return checkLoginStatus(params);
        }

        @Override
        protected void onPostExecute(Integer status) {
            onStatusResult(status);
        }
    }
}

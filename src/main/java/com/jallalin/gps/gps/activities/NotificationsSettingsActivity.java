/*
 * Lets the user edit notification settings, which are kept in a per-user SharedPreferences file.
 * Three helpers each link a view to one key. A switch stores a boolean, a row opens a
 * single-choice dialog that stores the chosen index, and a row opens the system ringtone picker
 * and stores the picked URI as a string. From Android O onward, the tone rows open the system
 * settings page for the "alert.emergency" or "alert.normal" channel instead of the picker. The
 * screen also shows the device id. Until a copy succeeds, it copies a bundled siren tone into the
 * public Notifications folder and registers it with MediaStore, and the result is recorded in the
 * shared file.
 */
package com.jallalin.gps.gps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.jallalin.gps.gps.R;

import contract.StartActivityForResult;
import app.core.AppUtils;
import app.core.TrackerConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NotificationsSettingsActivity extends AppCompatActivity {

    /**
     * Used by the anonymous listeners and by the static listener classes, which reach it through
     * the activity reference.
     */
    private Context context;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);

        context = this;
        // The shared file supplies the username that names the per-user file, and it also holds
        // the "tone_copied" flag.
        SharedPreferences prefMain = getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
        // Preferences are per user, in a file named by the "username" value from the shared
        // "JallalinGPS" file.
        prefs = getSharedPreferences(prefMain.getString("username", ""), Context.MODE_PRIVATE);

        // Both alert switches default to on.
        bindSwitchPref(findViewById(R.id.switchNotorAlert), "notify_alert", true);
        bindSwitchPref(findViewById(R.id.switchNotorEmergencyAlert), "notify_emr_alert", true);

        // On O and later the tone is chosen per notification channel, so this link opens the
        // system page for the channel id passed as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById(R.id.lblAlertByEmergencySettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "alert.emergency");
                    startActivity(intent);
                }
            });
        } else {
            final TextView lblEmergencyAlert = findViewById(R.id.lblEmergencyAlert);
            // With a null default, the label reads "App provided sound" until the user picks a
            // tone.
            bindRingtonePref(findViewById(R.id.trAlertEmergency), lblEmergencyAlert, "emr_alert_tone", null);
        }

        // The emergency popup timing defaults to index 3 of alertTimings, and the normal one
        // further down defaults to index 0.
        bindChoicePref(findViewById(R.id.trAlertConditionEmergency), findViewById(R.id.lblAlertPopupEmergency),
                TrackerConstants.alertTimings, "emr_alert_popup", 3);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById(R.id.lblAlertByNormalSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "alert.normal");
                    startActivity(intent);
                }
            });
        } else {
            final TextView lblNormalAlert = findViewById(R.id.lblNormalAlert);
            // The normal tone falls back to the device's default notification sound, and this
            // lookup can return null.
            Uri defaultAlert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            bindRingtonePref(findViewById(R.id.trAlertNormal), lblNormalAlert, "normal_alert_tone",
                    defaultAlert == null ? null : defaultAlert.toString());
        }

        bindChoicePref(findViewById(R.id.trAlertConditionNormal), findViewById(R.id.lblAlertPopupNormal),
                TrackerConstants.alertTimings, "normal_alert_popup", 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        final TextView deviceIdTag = findViewById(R.id.lbl_deviceId);
        deviceIdTag.setText(AppUtils.getDeviceId(context));
        deviceIdTag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press turns the id red for 10 seconds and then sets it back to white. The
                // Handler is created on the UI thread, so the delayed reset runs there.
                deviceIdTag.setTextColor(getResources().getColor(R.color.alertEmery));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceIdTag.setTextColor(Color.WHITE);
                    }
                }, 10000);
                return true;
            }
        });

        // The copy is tried each time this screen opens until it succeeds, because a failed copy
        // stores false.
        if (!prefMain.getBoolean("tone_copied", false)) {
            boolean copied = saveRawToneToStorage("Siren", "siren.mp3", R.raw.siren);
            prefMain.edit().putBoolean("tone_copied", copied).apply();
        }

    }

    /**
     * Reads the whole raw resource into a buffer sized by available(), writes it to the public
     * Notifications folder and then registers the file with MediaStore. It returns false as soon
     * as any step fails, and true only after the insert.
     */
    private boolean saveRawToneToStorage(String toneName, String fileName, int resId) {
        InputStream is = getBaseContext().getResources().openRawResource(resId); //Where sound file is placed from our project
        byte[] buffer;
        try {
            buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
        } catch (IOException e) {
            return false;
        }

        // The public directory can only be written while external storage is mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return false;

        File sampleDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        if (!sampleDir.exists())
            if (!sampleDir.mkdirs())
                return false;

        try {
            // Any existing file with the same name is replaced.
            FileOutputStream fos = new FileOutputStream(sampleDir.getPath() + '/' + fileName);
            fos.write(buffer);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        try {
            // Set the flag in the database to mark this as a ringtone
            File toneFile = new File(sampleDir.getPath(), fileName);
            String path = toneFile.getAbsolutePath();

            ContentValues values = new ContentValues(8);
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, toneName);
            values.put(MediaStore.MediaColumns.SIZE, toneFile.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removes any MediaStore row that has the same file path first, so the insert below
            // does not add a duplicate. A failed delete is only logged and the insert still runs.
            try {
                getContentResolver().delete(
                        uri,
                        MediaStore.MediaColumns.DATA + "=\"" + path + "\"", null);
            } catch (Exception e) {
                Log.w("NotificationsSettings", "Error deleting tone 'Siren'", e);
            }

            getContentResolver().insert(uri, values);
            // Lets content observers of that audio collection know that a new entry exists.
            getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.w("NotificationsSettings", "Failed to register tone 'Siren'", e);
            return false;
        }

        Log.i("NotificationsSettings", "Notification tone 'Siren' registered");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored boolean, using defaultVal when the key is absent, and writes every toggle
     * back to prefKey.
     */
    private void bindSwitchPref(SwitchCompat switchView, final String prefKey, boolean defaultVal) {
        switchView.setChecked(prefs.getBoolean(prefKey, defaultVal));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(prefKey, isChecked).apply();
            }
        });
    }

    /**
     * The stored int is an index into choices, so it must be within the array's bounds, or setText
     * throws here.
     */
    private void bindChoicePref(View rowView, final TextView valueView,
                                final String[] choices, final String prefKey, final int defaultIndex) {
        valueView.setText(choices[prefs.getInt(prefKey, defaultIndex)]);
        rowView.setOnClickListener(new ChoiceClickListener(this, prefKey, defaultIndex, choices, valueView));
    }

    /**
     * Registers an activity-result launcher, and AndroidX allows that only before the activity is
     * started, which is why this is called from onCreate.
     */
    private void bindRingtonePref(View view, final TextView valueView,
                                  final String prefKey, String defaultVal) {
        String ringtoneUri = prefs.getString(prefKey, defaultVal);
        String ringtoneTitle = null;
        // If there is no stored or default URI, or no ringtone matches it, the label falls back to
        // "App provided sound".
        if (ringtoneUri != null) {
            Ringtone currentAlert = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
            if (currentAlert != null)
                ringtoneTitle = currentAlert.getTitle(context);
        }
        valueView.setText(ringtoneTitle == null ? "App provided sound" : ringtoneTitle);

        final Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone");
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        // The picker offers a "default" entry but no "silent" entry.
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        if (ringtoneUri != null)
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
        ActivityResultCallback<ActivityResult> callback = new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled picker leaves the preference unchanged. On OK, the picked URI is
                // saved and also set as EXISTING_URI on the same intent, so the next time the
                // picker opens it highlights the tone just chosen.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    prefs.edit().putString(prefKey, uri.toString()).apply();
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri.toString()));
                    Ringtone currentAlert = RingtoneManager.getRingtone(context, uri);
                    if (currentAlert != null)
                        valueView.setText(currentAlert.getTitle(context));
                }
            }
        };
        final ActivityResultLauncher<Intent> ringtoneResult = registerForActivityResult(new StartActivityForResult(), callback);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ringtoneResult.launch(i);
            }
        });
    }

    /**
     * Holds everything a choice row needs. It reads the stored index on each click, so the dialog
     * always marks the latest saved choice.
     */
    private static class ChoiceClickListener implements View.OnClickListener {
        final NotificationsSettingsActivity activity;
        final String prefKey;
        final int defaultIndex;
        final String[] choices;
        final TextView valueView;

        ChoiceClickListener(NotificationsSettingsActivity activity,
                            String prefKey, int defaultIndex, String[] choices, TextView valueView) {
            this.activity = activity;
            this.prefKey = prefKey;
            this.defaultIndex = defaultIndex;
            this.choices = choices;
            this.valueView = valueView;
        }

        @Override
        public void onClick(View v) {
            int currentChoice = activity.prefs.getInt(this.prefKey, this.defaultIndex);
            // The Ok button has no action. The choice is saved the moment an item is tapped, and
            // Ok only closes the dialog.
            new AlertDialog.Builder(activity.context)
                    .setSingleChoiceItems(this.choices, currentChoice, new ChoiceItemListener(this))
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        }
    }

    /**
     * Saves the tapped item's 0-based index under the row's key and shows its label in the row at
     * once.
     */
    private static class ChoiceItemListener implements DialogInterface.OnClickListener {

        final ChoiceClickListener choiceClickListener;

        ChoiceItemListener(ChoiceClickListener choiceClickListener) {
            this.choiceClickListener = choiceClickListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            choiceClickListener.valueView.setText(choiceClickListener.choices[which]);
            choiceClickListener.activity.prefs.edit().putInt(choiceClickListener.prefKey, which).apply();
        }
    }
}

/*
 * Shows an alert popup that turns the screen on, appears over the lock screen and fills the
 * display. It is built entirely from intent extras: asset id and name, alert type, timestamp,
 * title, text and notification id. The alert type picks a default title and icon, either from
 * fixed cases or from the TrackerConstants maps, and a non-empty title extra replaces the default
 * title. The track button opens StartActivity in track mode for the asset. Both buttons end in
 * cancelNotification, which clears the notification and closes the popup. After creation, a posted
 * runnable hides the action bar and system bars.
 */
package com.jallalin.gps.gps.activities;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.StartActivity;

import app.core.JallalinApi;
import app.core.TrackerConstants;

public class AlertPopupActivity extends AppCompatActivity {
    private Context context;
    private View rootView;

    /**
     * Created during activity construction on the main thread, so it posts to the main looper. It
     * is used only to run the system-UI hiding.
     */
    private final Handler handler = new Handler();

    /*
     * Hides the action bar and puts the popup into immersive full screen mode.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            final ActionBar actionBar = AlertPopupActivity.this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // Sticky immersive mode lets a swipe reveal the bars briefly before they hide again.
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };


    /**
     * Shared exit path for both buttons. An id of -1, meaning no notification_id extra was sent,
     * skips the cancel but still finishes the activity.
     */
    private void cancelNotification(int notificationId) {
        if (notificationId > -1) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(notificationId);
        }
        // Close the dialog
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // From Android 8.1 the activity methods stand in for the window flags used in the else
        // branch. requestDismissKeyguard asks the system to unlock, which on a secure lock may
        // prompt for credentials.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        setContentView(R.layout.alert_popup_layout);
        context = this;

        rootView = findViewById(R.id.root);

        Intent intent = getIntent();
        // -1 means no asset was supplied, and in that case the track button is hidden below.
        int assetId = intent.getIntExtra("asset_id", -1);
        String assetName = intent.getStringExtra("asset_name");

        long eventType = intent.getLongExtra("alert_type", 0L);
        // A missing timestamp falls back to the moment the popup opens.
        long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());
        String title = intent.getStringExtra("alert_title");
        String message = intent.getStringExtra("alert_text");

        String alertText = JallalinApi.formatDateTime(timestamp);
        TextView alertDateTimeView = findViewById(R.id.alertDateTime);
        alertDateTimeView.setText(alertText);

        // Example: alert_type 524288 with no alert_title gives the title "Power Disconnected" and
        // the power icon. A type with no fixed case is looked up in the TrackerConstants label and
        // icon maps. A type missing from both maps ends with an empty title and icon 0.
        String titleText = "";
        int alertIcon = 0;
        if (eventType == 0L) {
            titleText = "Message";
            alertIcon = R.drawable.notification;
        }
        else if (eventType == 1048576L) {
            titleText = "Emergency!!";
            alertIcon = R.drawable.notification_emergency;

        } else if (eventType == 4194304L || eventType == 16777216
                || eventType == 536870912L || eventType == 8388608L) {
            titleText = "Parking Violation";
            alertIcon = R.drawable.notification_parking;
        } else if (eventType == 524288L) {
            titleText = "Power Disconnected";
            alertIcon = R.drawable.notification_power;
        } else {
            String eventStr = TrackerConstants.eventLabels.get(eventType);
            titleText = eventStr != null ? eventStr : "";
            if (TrackerConstants.eventIcons.get(eventType) != null)
                alertIcon = TrackerConstants.eventIcons.get(eventType);
        }
        // An alert_title extra overrides only the title; the icon still comes from the alert type.
        if (title != null && !title.isEmpty()) {
            titleText = title;
        }
        TextView titleTextView = findViewById(R.id.titleTextView);
        // An empty title, from an unknown type with no alert_title, removes the title view instead
        // of leaving a blank line.
        if (titleText.isEmpty()) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(titleText);
        }
        TextView subTextTextView = findViewById(R.id.subTextTextView);
        subTextTextView.setText(message);

        ImageView notificationIconView = findViewById(R.id.notification_icon_view);
        // Icon 0 means no resource was chosen, so the image view is removed from the layout.
        if (alertIcon == 0) {
            notificationIconView.setVisibility(View.GONE);
        } else {
            notificationIconView.setImageResource(alertIcon);
        }

        Intent notificationIntent = getIntent();
        int notificationId = notificationIntent.getIntExtra("notification_id", -1);

        // Set a button callback for show more details
        ImageView trackButton = findViewById(R.id.trackButton);
        if (assetId == -1) {
            trackButton.setVisibility(View.GONE);
        } else {
            // Opens tracking for this asset, dismisses the keyguard so the tracking screen can be
            // used, then cancels the notification and closes the popup.
            trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start activity to show track trip
                    Intent intent = new Intent(
                            AlertPopupActivity.this.context, StartActivity.class);
                    intent.putExtra("track", true);
                    intent.putExtra("asset_id", assetId);
                    intent.putExtra("asset_name", assetName);
                    AlertPopupActivity.this.startActivity(intent);
                    // Dismiss the keyguard
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        keyguardManager.requestDismissKeyguard((AlertPopupActivity) context, null);
                    } else {
                        AlertPopupActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    AlertPopupActivity.this.cancelNotification(notificationId);
                }
            });
        }

        // Set a button callback for closing the activity
        View closePopupButton = findViewById(R.id.closePopupButton);
        closePopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog
                cancelNotification(notificationId);
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the system UI once the activity is shown
        handler.removeCallbacks(hideSystemUiRunnable);
        // Posting rather than running now lets the first layout finish before the bars are hidden.
        // Removing first keeps the runnable from being queued twice.
        handler.post(hideSystemUiRunnable);
    }

}

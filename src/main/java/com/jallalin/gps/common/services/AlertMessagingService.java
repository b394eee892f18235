/*
 * Turns Firebase Cloud Messaging pushes into local alert notifications, and passes refreshed
 * tokens on to FCMRegistrationService. onMessageReceived loads the signed-in user's preference
 * file and applies the on/off switches and the daily time window. It then parses the nested alert
 * JSON in the data payload into a message text and calls showAlertNotification, which picks the
 * channel, popup mode, sound and actions and posts the notification. The context and prefs fields
 * carry state from onMessageReceived into showAlertNotification, so that method must only run
 * after they are set.
 */
package com.jallalin.gps.common.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.StartActivity;
import com.jallalin.gps.gps.activities.AlertPopupActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core.TrackerConstants;
import app.core.JallalinApi;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertMessagingService extends FirebaseMessagingService {


    /**
     * Both fields are filled at the start of every message in onMessageReceived before showAlertNotification reads
     * them.
     */
    private Context context;
    private SharedPreferences prefs;


    /**
     * Posts one notification for an alert. emr selects the emergency channel, the emergency popup
     * setting, the red light, the alarm tone and the insistent flag. The popup setting chooses
     * between a full-screen intent and a plain tap intent: 0 or below never, 1 only with the
     * screen on, 2 only with it off, and 3 or higher always.
     */
    private void showAlertNotification(long deviceId, long alertType, long timestamp, int assetId, String assetName, String title, String msg, boolean emr) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_large);
        int notificationColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? this.context.getColor(R.color.primaryColor) : this.context.getResources().getColor(R.color.primaryColor);
        String channelId = "alert.normal";
        int alertPopup = 0;

        if (emr) {
            channelId = "alert.emergency";
            alertPopup = this.prefs.getInt("emr_alert_popup", 3);
        } else {
            alertPopup = this.prefs.getInt("normal_alert_popup", 0);
        }

        boolean showPopup = alertPopup > 0;

        // Only modes 1 and 2 depend on the screen, so the power manager is consulted only for
        // them. If it is unavailable the screen counts as off, so mode 1 hides the popup and mode
        // 2 shows it.
        if (showPopup && alertPopup < 3) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = false;

            if (pm != null) {
                isScreenOn = pm.isScreenOn();
            }

            showPopup = (alertPopup == 1 && isScreenOn) || (alertPopup == 2 && !isScreenOn);
        }

        // The alert time goes on its own line after the body, and BigTextStyle lets the multi-line
        // text expand.
        String notificationMsg = msg + "\n" + JallalinApi.formatDateTime(timestamp);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(largeIcon)
                .setColor(notificationColor)
                .setContentText(notificationMsg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMsg))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Most data alerts pass a null title, so the asset name becomes the title. Only
        // server-written messages and the notification block supply one.
        if (title == null || title.isEmpty())
            builder.setContentTitle(assetName);
        else
            builder.setContentTitle(title);

        if (emr && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);

        // Below Android O these vibration, light, sound and category settings apply per
        // notification. From Android O the channel chosen above governs them instead. The pattern
        // waits 500 ms, vibrates 200 ms and pauses 500 ms. The lights are on for 800 ms and off
        // for 5000 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            long vibrationPattern[] = {500, 200, 500};
            String alertCategory = NotificationCompat.CATEGORY_ALARM;

            builder.setVibrate(vibrationPattern);

            if (emr) {
                builder.setLights(Color.RED, 800, 5000);
                // A tone saved in the user's preferences wins. Otherwise emergencies use the
                // bundled alarm resource and normal alerts use the system notification sound.
                builder.setSound(Uri.parse(this.prefs.getString("emr_alert_tone",
                        "android.resource://" + this.getPackageName() + "/" + R.raw.alarm)));
            } else {
                builder.setLights(Color.GREEN, 800, 5000);
                builder.setSound(Uri.parse(this.prefs.getString("normal_alert_tone",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
                alertCategory = NotificationCompat.CATEGORY_MESSAGE;
            }

            builder.setCategory(alertCategory);
        }

        Intent popupIntent = new Intent(this.context, AlertPopupActivity.class);
        popupIntent.putExtra("track", true);
        popupIntent.putExtra("asset_id", assetId);
        popupIntent.putExtra("asset_name", assetName);
        popupIntent.putExtra("alert_type", alertType);
        popupIntent.putExtra("timestamp", timestamp);
        if (title != null)
            popupIntent.putExtra("alert_title", title);
        popupIntent.putExtra("alert_text", msg);

        // Joining device id and alert type gives one id per device and type, so a repeat alert
        // replaces the previous notification instead of stacking. For example, device 12 with type
        // 256 hashes the string "12256". The same value is the PendingIntent request code and is
        // passed to the popup as notification_id.
        int uniqueId = (String.valueOf(deviceId) + alertType).hashCode();
        popupIntent.putExtra("notification_id", uniqueId);

        PendingIntent popupPendingIntent = PendingIntent
                .getActivity(this.context, uniqueId, popupIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        if (showPopup)
            builder.setFullScreenIntent(popupPendingIntent, true);
        else
            builder.setContentIntent(popupPendingIntent);

        // Track asset button
        if (assetId > -1) {
            // The same intent, retargeted at StartActivity and launched into a fresh task, backs
            // the track-asset action. Its different component keeps it apart from the popup
            // PendingIntent despite the shared request code. An assetId of -1 means the payload
            // had none, and leaves the button out.
            popupIntent.setClass(this.context, StartActivity.class);
            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            popupPendingIntent = PendingIntent
                    .getActivity(this.context, uniqueId, popupIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, this.getString(R.string.action_track_asset), popupPendingIntent);
        }

        Notification n = builder.build();

        // The insistent flag repeats the emergency sound until the notification is cancelled or
        // opened.
        if (emr)
            n.flags |= Notification.FLAG_INSISTENT;

        NotificationManagerCompat.from(this.context).notify(uniqueId, n);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The preference file is named after the stored username, so every setting read below
        // belongs to that user.
        this.context = getApplicationContext();
        SharedPreferences mainPrefs = this.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
        String prefsName = mainPrefs.getString("username", "");
        this.prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean isNotify = this.prefs.getBoolean("notify_alert", true);

        if (isNotify && this.prefs.getBoolean("time_limited_alerts_set", false)) {
            long startTimeInMs = this.prefs.getLong("time_limited_alerts_start", 0);
            long endTimeInMs = this.prefs.getLong("time_limited_alerts_end", 0);
            // Only the time of day counts: the calendar keeps the current clock time but moves the
            // date to 1 January 1970. The stored start and end are compared as millisecond values
            // on that same day.
            Calendar cal = Calendar.getInstance();
            cal.set(1970, Calendar.JANUARY, 1);
            long currentTimeInMs = cal.getTimeInMillis();

            // If start is before end, alerts are suppressed at or before start and at or after
            // end. If start is after end, the window wraps past midnight. For example, a start of
            // 22:00 and an end of 06:00 silences alerts strictly between 06:00 and 22:00. Equal
            // start and end never suppress.
            if ((startTimeInMs < endTimeInMs && (startTimeInMs >= currentTimeInMs || currentTimeInMs >= endTimeInMs)) || (startTimeInMs > currentTimeInMs && currentTimeInMs > endTimeInMs))
                isNotify = false;
        }


        // Stops only when both normal and emergency alerts are off. Otherwise the check below
        // decides by the alert's own switch.
        if (!isNotify && !this.prefs.getBoolean("notify_emr_alert", true))
            return;

        // Any missing required field throws JSONException, which is printed and drops the data
        // alert. The notification block below still runs.
        if (message.getData().size() > 0) {
            try {
                JSONObject data = new JSONObject(message.getData());
                String text = "";
                String assetName = data.optString("asset");
                int assetId = data.optInt("asset_id", -1);
                // The alert arrives as a JSON string inside the data map, so it is parsed a second
                // time.
                JSONObject alert = new JSONObject(data.getString("alert"));
                long alertType = alert.getLong("alert_type");
                boolean isEmr = false;

                if (alert.has("emr"))
                    isEmr = alert.optBoolean("emr");
                else // fall back to the mask of emergency event types
                    isEmr = (alertType & 0x21d80000L) > 0;

                // Emergency alerts obey only their own switch and ignore the daily window. Normal
                // alerts use isNotify, which already includes the window.
                if (isEmr ? !this.prefs.getBoolean("notify_emr_alert", true) : !isNotify)
                    return;

                // Without a timestamp, the time of receipt is shown.
                long timestamp = alert.optLong("timestamp", System.currentTimeMillis());

                String alertTitle = "";
                if (alert.has("title"))
                    alertTitle = alert.optString("title", "");



                String alertMsg = alert.optString("msg");

                // A server-written message is used as it is, with the resolved address appended on
                // its own line when coordinates are given. It skips the per-type formatting below.
                // Only this path falls back to a fixed device id; the later paths require the
                // device field.
                if (!alertMsg.equals("")) {
                    JSONObject location = alert.optJSONObject("latlng");
                    String address = null;
                    if (location != null)
                        address = JallalinApi.getAddress(this.context, new LatLng(location.getDouble("lat"), location.getDouble("lng")), "", true);

                    if (address == null)
                        text = alertMsg;
                    else
                        text = alertMsg + "\n" + address;

                    showAlertNotification(data.optLong("device", 987654354566778634l), alertType, timestamp, assetId, assetName, alertTitle, text, isEmr);
                    return;
                }

                HashMap<Long, String> eventsMap = TrackerConstants.eventNames;

                // Otherwise the text starts from the asset name and the event name for the type.
                // The branches below append details, replace the whole text, or post on their own
                // and return.
                text = assetName + " " + eventsMap.get(alertType);

                // Append the details that belong to the event type
                if (alertType == 262144L) {
                    text += (alert.getDouble("speed") + "km/h");
                } else if (alertType == 4096L || alertType == 8192L) {
                    text += (" " + alert.getJSONObject("extra").getString("fence_name"));
                } else if (alertType == 16384L) {
                    text += (" " + alert.getJSONObject("extra").getString("fence_name"));
                    // Durations arrive in milliseconds, and integer division truncates them to
                    // whole hours, so 5,400,000 ms shows as 1 hour(s).
                    text += (" for " + (alert.getJSONObject("extra").getInt("stay_time") / (1000 * 60 * 60)) + "hour(s)");
                } else if (alertType == 256L) {
                    text += (" for " + (alert.getJSONObject("extra").getInt("stay_time") / (1000 * 60 * 60)) + "hour(s)");
                } else if (alertType == 32768L
                        || alertType == 65536L
                        || alertType == 131072L
                        || alertType == 32L) {
                    text += (" for " + (alert.getJSONObject("extra").getInt("status_time") / (1000 * 60 * 60)) + "hour(s)");
                } else if (alertType == 1024L
                        || alertType == 512L
                        || alertType == 2048L) {

                    // For these types, the name from extra.title, falling back to the alert title,
                    // replaces the asset name. Litres are rounded to three decimals.
                    String title = alertTitle;
                    if (alert.optJSONObject("extra") != null)
                        title = alert.getJSONObject("extra").optString("title", title);

                    text = title + " " + eventsMap.get(alertType);

                    text += (" - " + JallalinApi.roundDouble(alert.getDouble("fuel"), 3) + " ltr");
                } else if (alertType == -2147483648L) {
                    if (alert.optJSONObject("extra") != null)
                        text += (" - " + JallalinApi.roundDouble(alert.getJSONObject("extra").getDouble("all"), 2));
                } else if (alertType == 33554432L) {
                    // This type builds its text only from the resolved address and posts at once,
                    // skipping the shared call at the end.
                    showAlertNotification(data.getLong("device"), alertType, timestamp, assetId, assetName, null, assetName + " current location is '" + JallalinApi.getAddress(this.context, new LatLng(alert.getJSONObject("latlng").getDouble("lat"), alert.getJSONObject("latlng").getDouble("lng")), "", true) + "'", isEmr);
                    return;
                } else if (alertType == 4294967296L || alertType == 8589934592L) {
                    text += (", voltage: " + alert.optDouble("v", 0) + "V");
                } else if (alertType == 67108864L) {
                    // rem is divided according to unit: by 1000 for km, by a day in milliseconds
                    // for days, and by an hour in milliseconds for working hours. A negative rem
                    // means overdue and is flipped for display, so unit 1 with -2500000 reads "was
                    // due before 2500km". A unit outside 1 to 3 leaves the text ending after "due
                    // after " or "due before ".
                    int unit = alert.getInt("unit");
                    long rem = alert.getLong("rem");

                    text = assetName + " " + alert.getString("task").toLowerCase();

                    if (rem >= 0) {
                        text += " is due after ";
                    } else {
                        rem = -rem;
                        text += " was due before ";
                    }

                    switch (unit) {
                        case 1:
                            text += ((rem / 1000) + "km");
                            break;
                        case 2:
                            text += ((rem / (24 * 60 * 60 * 1000)) + " days");
                            break;
                        case 3:
                            text += ((rem / (60 * 60 * 1000)) + " hours of working");
                            break;
                    }
                } else if (alertType == 134217728L) {
                    JSONObject extra = alert.getJSONObject("extra");
                    // The text is rebuilt here from the sensor title and the temperature, and
                    // posted immediately.
                    text = assetName + " " + extra.optString("title", "") + " " + eventsMap.get(alertType) + ", " + extra.getDouble("temp") + "°C";
                    showAlertNotification(data.getLong("device"), alertType, timestamp, assetId, assetName, null, text, isEmr);
                    return;
                } else if (alertType == 1073741824L) {
                    // hd is used as an index into driverBehaviorLabels, and defaults to 0 when
                    // absent.
                    int behaviorIndex = alert.getJSONObject("extra").optInt("hd");

                    text += ": " + TrackerConstants.driverBehaviorLabels[behaviorIndex];
                }

                showAlertNotification(data.getLong("device"), alertType, timestamp, assetId, assetName, null, text, isEmr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs whenever this part of the message is present and normal alerts may notify, unless
        // an earlier return fired. Ids derived from 0 and 0 make each such notification replace
        // the last one.
        if (isNotify && message.getNotification() != null) {
            String title = message.getNotification().getTitle();
            String text = message.getNotification().getBody();

            // With an asset id of -1 the track action is left out. The null asset name leaves the
            // title to the notification block.
            showAlertNotification(0, 0, System.currentTimeMillis(), -1, null, title, text, false);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.i("AlertMessagingService", "New FCM token received: " + token);
        // Token storage and upload are handed to FCMRegistrationService through the token extra.
        Intent intent = new Intent(this.getApplicationContext(), FCMRegistrationService.class);
        intent.putExtra("token", token);
        this.startService(intent);
    }
}

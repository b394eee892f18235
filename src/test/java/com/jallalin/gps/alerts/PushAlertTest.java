/*
 * Feeds push messages straight into AlertMessagingService.onMessageReceived and checks the
 * notifications it posts: the channel for normal or emergency alerts, the wording, the Track
 * action, the full-screen popup intent, and per-user switches in preferences. The static helpers
 * deliver, notifications and shown are also used by AlertSettingsTest, so their message shape and
 * id formula must stay matched to the service. The first test follows an alert from notification
 * to popup, then through StartActivity to the main screen in tracking mode.
 */
package com.jallalin.gps.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.StartActivity;
import com.jallalin.gps.common.services.AlertMessagingService;
import com.jallalin.gps.gps.activities.AlertPopupActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class PushAlertTest extends AlertsTest {
    /** Delivers a push alert as the messaging service gets it: the alert is JSON inside the data. */
    static void deliver(Context app, String asset, int assetId, String alert) {
        // The username is written before each message, and the per-user settings written by prefs
        // live in the preferences file of that name.
        app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putString("username", "asha@menon.example").commit();
        Bundle bundle = new Bundle();
        // The device id is the asset id plus 9000, so asset 101 gives "9101"; shown uses the same
        // sum.
        bundle.putString("device", String.valueOf(assetId + 9000));
        bundle.putString("asset", asset);
        bundle.putString("asset_id", String.valueOf(assetId));
        bundle.putString("alert", alert);
        // A fresh service is created for each message.
        Robolectric.buildService(AlertMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    static List<Notification> notifications(Context app) {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The notification of that asset's alert type; the service numbers them by device and type. */
    static Notification shown(Context app, int assetId, long type) {
        // The id is the hash of device and type joined as strings: asset 101 with type 262144
        // gives "9101262144".hashCode(). The type is a long so negative types keep their sign, as
        // in "9101-2147483648".
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification((String.valueOf(assetId + 9000) + type).hashCode());
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent target(PendingIntent intent) {
        // getSavedIntent gives the Intent the PendingIntent was created with.
        return Shadows.shadowOf(intent).getSavedIntent();
    }

    /**
     * Only Boolean and Integer values are handled; any other value fails the Integer cast.
     */
    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("asha@menon.example", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putInt(key, (Integer) value);
        }
        editor.commit();
    }

    @Test
    public void normalAndEmergencyAlertsUseTheirChannelsAndThePopupTracksTheAsset() throws Exception {
        deliver(app, "KL-07 AB 1234", 101, "{\"alert_type\": 262144, \"speed\": 92.5, \"timestamp\": 1733000000000}");
        Notification normal = shown(app, 101, 262144);
        assertEquals("alert.normal", normal.getChannelId());
        assertEquals("KL-07 AB 1234", normal.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The speed 92.5 appears as sent, and more text follows after the newline.
        assertTrue(text(normal).startsWith("KL-07 AB 1234 over-speeding at 92.5km/h\n"));
        // A normal alert gets no full-screen intent here, while the emergency one below does.
        assertNull(normal.fullScreenIntent);
        assertNotNull(normal.contentIntent);
        assertEquals("Track", normal.actions[0].title.toString());
        assertEquals(101, target(normal.actions[0].actionIntent).getIntExtra("asset_id", -1));

        deliver(app, "KL-07 CD 5678", 102, "{\"alert_type\": 1048576, \"timestamp\": 1733000000000}");
        assertEquals(2, notifications(app).size());
        Notification emergency = shown(app, 102, 1048576);
        assertEquals("alert.emergency", emergency.getChannelId());
        // FLAG_INSISTENT keeps the emergency sound repeating.
        assertTrue((emergency.flags & Notification.FLAG_INSISTENT) != 0);

        lockScreen();
        app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putBoolean("terms_agreed", true).putInt("selected_module", 0).commit();
        // The popup gets the alert's extras. (Robolectric keeps the service's Intent itself, which the
        // service then retargets for the Track action, so the class is set here.)
        Intent alert = new Intent(app, AlertPopupActivity.class).putExtras(target(emergency.fullScreenIntent).getExtras());
        AlertPopupActivity popup = Robolectric.buildActivity(AlertPopupActivity.class, alert).setup().get();
        assertEquals("Emergency!!", ((TextView) popup.findViewById(R.id.titleTextView)).getText().toString());
        assertTrue(((TextView) popup.findViewById(R.id.subTextTextView)).getText().toString().startsWith("KL-07 CD 5678 SOS alert"));
        popup.findViewById(R.id.trackButton).performClick();
        assertTrue(popup.isFinishing());
        // Tracking finishes the popup and clears the emergency notification, so the count drops
        // from 2 to 1.
        assertEquals(1, notifications(app).size());

        signIn("asha@menon.example", "fleet123");
        Shadows.shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = next(popup, StartActivity.class);
        Intent[] opened = new Intent[1];
        // Intents without a component are passed over until the main screen is started.
        waitFor(() -> (opened[0] = Shadows.shadowOf(start).getNextStartedActivity()) != null && opened[0].getComponent() != null);
        assertEquals(GpsMainActivity.class.getName(), opened[0].getComponent().getClassName());
        // The main screen opens in track mode for asset 102.
        assertTrue(opened[0].getBooleanExtra("track", false));
        assertEquals(102, opened[0].getIntExtra("asset_id", -1));
    }

    @Test
    public void eachNotifySwitchSilencesItsOwnAlerts() throws Exception {
        prefs("notify_emr_alert", false);
        deliver(app, "KL-07 CD 5678", 102, "{\"alert_type\": 1048576, \"timestamp\": 1733000000000}");
        // With the emergency switch off, an emergency alert posts nothing.
        assertEquals(0, notifications(app).size());

        prefs("notify_emr_alert", true);
        prefs("notify_alert", false);
        deliver(app, "KL-07 AB 1234", 101, "{\"alert_type\": 1, \"timestamp\": 1733000000000}");
        assertEquals(0, notifications(app).size());
        deliver(app, "KL-07 AB 1234", 101, "{\"alert_type\": 1, \"emr\": true, \"timestamp\": 1733000000000}");
        // An alert with emr true counts as an emergency alert, so notify_alert being off does not
        // silence it.
        assertEquals("alert.emergency", shown(app, 101, 1).getChannelId());
        // A plain notification is a normal one and stays silent too.
        Bundle plain = new Bundle();
        plain.putString("gcm.n.title", "Plan renewed");
        Robolectric.buildService(AlertMessagingService.class).create().get().onMessageReceived(new RemoteMessage(plain));
        // The plain message adds nothing, leaving the single emergency notification.
        assertEquals(1, notifications(app).size());
    }

    @Test
    public void thePopupFollowsTheConfiguredScreenCondition() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        // Setting 2 pops normal alerts up only while the screen is not interactive.
        prefs("normal_alert_popup", 2);
        Shadows.shadowOf(power).setIsInteractive(true);
        deliver(app, "KL-07 AB 1234", 101, "{\"alert_type\": 1, \"timestamp\": 1733000000000}");
        assertNull(shown(app, 101, 1).fullScreenIntent);

        Shadows.shadowOf(power).setIsInteractive(false);
        deliver(app, "KL-07 CD 5678", 102, "{\"alert_type\": 1, \"timestamp\": 1733000000000}");
        assertNotNull(shown(app, 102, 1).fullScreenIntent);

        // Emergency alerts pop up always unless set otherwise; here never.
        prefs("emr_alert_popup", 0);
        deliver(app, "KL-07 CD 5678", 102, "{\"alert_type\": 1048576, \"timestamp\": 1733000000000}");
        assertNull(shown(app, 102, 1048576).fullScreenIntent);
    }

    @Test
    public void eventDetailsAndPlainMessagesAreWorded() throws Exception {
        deliver(app, "KL-07 AB 1234", 101, "{\"alert_type\": -2147483648, \"extra\": {\"all\": 0.4567}, \"timestamp\": 1733000000000}");
        // The reading 0.4567 is shown to two decimals as 0.46.
        assertTrue(text(shown(app, 101, -2147483648L)).startsWith("KL-07 AB 1234 alcohol detected - 0.46\n"));

        deliver(app, "KL-07 CD 5678", 102, "{\"alert_type\": 16384, \"extra\": {\"fence_name\": \"Depot\", \"stay_time\": 7300000}, \"timestamp\": 1733000000000}");
        // A stay of 7,300,000 ms is about 2.03 hours, shown as 2hour(s).
        assertTrue(text(shown(app, 102, 16384)).startsWith("KL-07 CD 5678 over-stay in geofence Depot for 2hour(s)\n"));

        Bundle message = new Bundle();
        message.putString("gcm.n.title", "Plan renewed");
        message.putString("gcm.n.body", "Your plan was renewed for a year");
        Robolectric.buildService(AlertMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // A message without device or alert type is looked up under "00".hashCode().
        Notification plain = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification("00".hashCode());
        assertEquals("Plan renewed", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Plain messages carry no Track action, whether actions is null or empty.
        assertEquals(0, plain.actions == null ? 0 : plain.actions.length);
    }
}

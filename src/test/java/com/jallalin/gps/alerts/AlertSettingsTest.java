/*
 * Drives the alert settings screen under Robolectric against the fake server from the base
 * classes. Each test signs in with the fixture assets, opens the activity, picks an alert option,
 * taps rows in the selection panel and fills the bottom sheet, then checks what the server holds.
 * The tests call sendAlerts before any check on stored alerts. The helpers share that path: open
 * waits for loaded settings, panel settles the looper before handing back the picker list, row
 * reads a laid-out row's two texts, and stored finds a server alert by type and asset.
 */
package com.jallalin.gps.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.GpsAlertSettingsActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class AlertSettingsTest extends AlertsTest {
    /**
     * Each call builds a new activity that loads the server's current state, which is how the
     * tests check what a reload shows.
     */
    private GpsAlertSettingsActivity open() throws Exception {
        GpsAlertSettingsActivity settings = Robolectric.buildActivity(GpsAlertSettingsActivity.class).setup().get();
        // KL-07 CD 5678's device reports AC, so its options show once the settings are loaded.
        waitFor(() -> settings.findViewById(R.id.acHeading).getVisibility() == View.VISIBLE);
        return settings;
    }

    private static RecyclerView panel(Activity activity) {
        // Settling first runs the main-thread work queued by the option click, so the list's rows
        // are laid out before callers read them.
        settle();
        return activity.findViewById(R.id.selection_panel).findViewById(R.id.list);
    }

    /** The name and the summary a row of the picker shows. */
    private static String row(RecyclerView list, int position) {
        // findViewByPosition only returns rows the layout manager has laid out, so the position
        // must be on screen; the base class's large screen size keeps the three asset rows
        // visible.
        View row = list.getLayoutManager().findViewByPosition(position);
        // For an asset without the alert this gives its name followed by " / Alert not set".
        return ((TextView) row.findViewById(R.id.date_item_text)).getText() + " / " + ((TextView) row.findViewById(R.id.sub_text)).getText();
    }

    /**
     * Scans linearly and returns the first alert matching both type and asset, or null when none
     * does; a null is how the tests show an alert was removed. Fence alerts that differ only by
     * fence are not told apart, so the earliest one in the list wins.
     */
    private JSONObject stored(String kind, long type, int asset) throws Exception {
        JSONArray alerts = server.list(kind);
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            if (alert.getLong("alertType") == type && alert.getInt("asset") == asset) {
                return alert;
            }
        }
        return null;
    }

    @Test
    public void anAlertIsPickedEditedSentStoredAndShownAgainOnReload() throws Exception {
        signInWithAssets();
        GpsAlertSettingsActivity settings = open();
        settings.findViewById(R.id.optOverspeeding).performClick();
        RecyclerView assets = panel(settings);
        // The overspeeding picker lists all three fixture assets.
        assertEquals(3, assets.getAdapter().getItemCount());
        assertEquals("KL-07 AB 1234 / Alert Method: |App|SMS|, Speed Limit (Km/h): 80, Mobile: 9800000001", row(assets, 0));
        assertEquals("KL-07 CD 5678 / Alert not set", row(assets, 1));

        tapItem(assets, 0);
        // With an asset selected, the delete button opens the sheet for it instead of removing
        // anything, as the expanded state checked next shows.
        settings.findViewById(R.id.delete).performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(settings.findViewById(R.id.sheet)).getState());
        EditText limit = settings.findViewById(R.id.event_limit);
        // The sheet is prefilled from the stored alert: limit 80 and the stored mobile number.
        assertEquals("80", limit.getText().toString());
        assertEquals("9800000001", ((EditText) settings.findViewById(R.id.mobile)).getText().toString());
        limit.setText("60");
        ((SwitchCompat) settings.findViewById(R.id.email_button)).setChecked(true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.email_layout).getVisibility());
        ((EditText) settings.findViewById(R.id.email)).setText("fleet@menon.example");
        settings.findViewById(R.id.set_alert).performClick();
        sendAlerts(settings);

        JSONObject alert = stored("alerts", 262144, 101);
        assertEquals(60, alert.getJSONObject("data").getInt("limit"));
        // The summary listed App and SMS, and Email is now added, giving 7; App alone is stored as
        // 1 elsewhere in this test class.
        assertEquals(7, alert.getInt("deliveryMethod"));
        assertEquals("fleet@menon.example", alert.getString("email"));
        // The AC alert nobody touched stays as it was.
        assertEquals(1, stored("alerts", 64, 102).getInt("deliveryMethod"));

        // A second activity reloads from the server, so the summary below shows the stored limit
        // 60 and the email.
        GpsAlertSettingsActivity again = open();
        again.findViewById(R.id.optOverspeeding).performClick();
        assertEquals("KL-07 AB 1234 / Alert Method: |App|SMS|Email|, Speed Limit (Km/h): 60, Mobile: 9800000001, Email: fleet@menon.example",
                row(panel(again), 0));
    }

    @Test
    public void assetsTheTypeDoesNotSupportAreLeftOutAndTheRestKeepTheirNamesAndAlerts() throws Exception {
        signInWithAssets();
        GpsAlertSettingsActivity settings = open();
        // Only KL-07 CD 5678's device has AC.
        settings.findViewById(R.id.optAcOn).performClick();
        RecyclerView assets = panel(settings);
        // Only asset 102 is listed for AC, and its summary shows an App-only alert.
        assertEquals(1, assets.getAdapter().getItemCount());
        assertEquals("KL-07 CD 5678 / Alert Method: |App|", row(assets, 0));

        // Fuel alerts need extra functions: KL-07 CD 5678's device reports them, and the asset
        // sync gave KL-39 EF 9012 its feature bits.
        GpsAlertSettingsActivity again = open();
        again.findViewById(R.id.optFuelLow).performClick();
        RecyclerView fuel = panel(again);
        // Two assets qualify for fuel low; the one at position 1 has no fuel alert yet.
        assertEquals(2, fuel.getAdapter().getItemCount());
        assertEquals("KL-39 EF 9012 / Alert not set", row(fuel, 1));
    }

    @Test
    public void engineOnlyDevicesAreListedForIgnitionOffAlerts() throws Exception {
        // The devices report the engine (2) but not the ignition (1).
        server.list("alert_devices").getJSONObject(0).put("supportedFunctions", 2);
        // 65542 is 65536 + 4 + 2, so like the first device's 2 it has the 2 bit set and the 1 bit
        // clear.
        server.list("alert_devices").getJSONObject(1).put("supportedFunctions", 65542);
        signInWithAssets();
        for (int option : new int[] {R.id.optIgnitionOff, R.id.optIgnitionOffOvertime}) {
            GpsAlertSettingsActivity settings = open();
            // These devices hide the ignition-on option, yet both ignition-off options still list
            // both assets.
            assertEquals(View.GONE, settings.findViewById(R.id.optIgnitionOn).getVisibility());
            settings.findViewById(option).performClick();
            assertEquals(2, panel(settings).getAdapter().getItemCount());
        }
    }

    @Test
    public void fenceAlertsAreSetPerFenceAndOneSwitchedOffIsRemoved() throws Exception {
        signInWithAssets();
        GpsAlertSettingsActivity settings = open();
        settings.findViewById(R.id.optFenceIn).performClick();
        // A fence option first lists the fences; picking a fence and pressing delete moves on to
        // that fence's asset list.
        RecyclerView fences = panel(settings);
        assertEquals("Depot", ((TextView) fences.getLayoutManager().findViewByPosition(0).findViewById(R.id.date_item_text)).getText().toString());
        tapItem(fences, 0);
        settings.findViewById(R.id.delete).performClick();

        // Depot's alert for KL-07 AB 1234 is switched off; KL-07 CD 5678 gets one.
        RecyclerView assets = panel(settings);
        // Asset 101 already has a Depot alert delivered by App.
        assertEquals("KL-07 AB 1234 / Alert Method: |App|", row(assets, 0));
        tapItem(assets, 0);
        settings.findViewById(R.id.delete).performClick();
        settle();
        ((SwitchCompat) settings.findViewById(R.id.on_off)).setChecked(false);
        settings.findViewById(R.id.set_alert).performClick();

        settings.findViewById(R.id.optFenceIn).performClick();
        tapItem(panel(settings), 0);
        settings.findViewById(R.id.delete).performClick();
        // Row 1 is asset 102, which has no Depot alert.
        tapItem(panel(settings), 1);
        settings.findViewById(R.id.delete).performClick();
        settle();
        // No alert exists for this asset, so the App switch starts off.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.app)).isChecked());
        ((SwitchCompat) settings.findViewById(R.id.on_off)).setChecked(true);
        settings.findViewById(R.id.set_alert).performClick();
        sendAlerts(settings);

        // Asset 101's Depot alert is gone, while asset 102's new one carries fence 11 and App
        // delivery (1).
        assertNull(stored("fence_alerts", 4096, 101));
        JSONObject added = stored("fence_alerts", 4096, 102);
        assertEquals(11, added.getInt("fence"));
        assertEquals(1, added.getInt("deliveryMethod"));
    }

    /** Stores an alert as the server keeps it, of the type on the asset (and on the fence unless 0). */
    private void storeAlert(String kind, long type, int asset, int fence) throws Exception {
        // Alerts are built with App delivery (1), no mobile or email, and the emr flag false.
        JSONObject alert = new JSONObject().put("customer", 1).put("alertType", type).put("asset", asset).put("deliveryMethod", 1)
                .put("mobile", JSONObject.NULL).put("email", JSONObject.NULL).put("data", new JSONObject().put("emr", false));
        // JSONObject.put returns the same object, so the fence key is added in place; a fence of 0
        // leaves the key out.
        server.list(kind).put(fence == 0 ? alert : alert.put("fence", fence));
    }

    /** Picks the option's rows (the fence first, for a fence alert), switches the alert off and sets it. */
    private static void switchOff(Activity settings, int option, int... rows) {
        settings.findViewById(option).performClick();
        // Each tap and delete moves the picker on, from fence to assets or from an asset to the
        // sheet.
        for (int row : rows) {
            tapItem(panel(settings), row);
            settings.findViewById(R.id.delete).performClick();
        }
        // Settling lets the sheet open before its switch is changed.
        settle();
        ((SwitchCompat) settings.findViewById(R.id.on_off)).setChecked(false);
        settings.findViewById(R.id.set_alert).performClick();
    }

    @Test
    public void eachAlertSwitchedOffGoesAloneAndTheSameTypesElsewhereStay() throws Exception {
        // Extra stored alerts: speed on assets 102 and 103, and entering fence 12 for assets 101
        // and 102.
        storeAlert("alerts", 262144, 102, 0);
        storeAlert("alerts", 262144, 103, 0);
        storeAlert("fence_alerts", 4096, 101, 12);
        storeAlert("fence_alerts", 4096, 102, 12);
        signInWithAssets();
        GpsAlertSettingsActivity settings = open();
        // Off: speed on KL-07 AB 1234 and KL-39 EF 9012, AC on KL-07 CD 5678, entering Depot for
        // the first and Market for the second.
        switchOff(settings, R.id.optOverspeeding, 0);
        switchOff(settings, R.id.optAcOn, 0);
        switchOff(settings, R.id.optOverspeeding, 2);
        switchOff(settings, R.id.optFenceIn, 0, 0);
        // Fence row 1 is fence 12, and asset row 1 is asset 102.
        switchOff(settings, R.id.optFenceIn, 1, 1);
        // All five removals are sent in one call.
        sendAlerts(settings);

        assertNull(stored("alerts", 262144, 101));
        assertNull(stored("alerts", 262144, 103));
        assertNull(stored("alerts", 64, 102));
        // Asset 102's speed alert was never switched off, so it stays with App delivery.
        assertEquals(1, stored("alerts", 262144, 102).getInt("deliveryMethod"));
        assertNull(stored("fence_alerts", 4096, 102));
        // Asset 101's Depot alert came first in the list; it is found no longer, and the fence 12
        // alert is matched instead, showing both that one removal and one survival.
        assertEquals(12, stored("fence_alerts", 4096, 101).getInt("fence"));
    }

    @Test
    public void aLimitedTimeRangeIsKeptAndNormalAlertsOutsideItAreSilenced() throws Exception {
        signInWithAssets();
        GpsAlertSettingsActivity settings = open();
        // The menu item asks for confirmation, and the positive button starts picking the range.
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_limited_time_alerts);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The range starts an hour after the current hour; the modulo keeps hours within 0 to 23,
        // so at 23:xx the range is 0:00 to 1:00 and the current time is always outside it.
        pickTime((hour + 1) % 24, 0);
        pickTime((hour + 2) % 24, 0);
        // The flag is kept in the signed-in user's own preferences file.
        assertTrue(app.getSharedPreferences("asha@menon.example", Context.MODE_PRIVATE).getBoolean("time_limited_alerts_set", false));

        PushAlertTest.deliver(app, "KL-07 AB 1234", 101, "{\"alert_type\": 1, \"timestamp\": 1733000000000}");
        // A normal alert (type 1) is posted nowhere outside the range, while the emergency alert
        // still shows on its own channel.
        assertNull(PushAlertTest.shown(app, 101, 1));
        PushAlertTest.deliver(app, "KL-07 CD 5678", 102, "{\"alert_type\": 1048576, \"timestamp\": 1733000000000}");
        assertEquals("alert.emergency", PushAlertTest.shown(app, 102, 1048576).getChannelId());

        // Turned off, alerts come at any time again.
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_limited_time_alerts);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        PushAlertTest.deliver(app, "KL-07 AB 1234", 101, "{\"alert_type\": 1, \"timestamp\": 1733000000000}");
        assertEquals("alert.normal", PushAlertTest.shown(app, 101, 1).getChannelId());
    }
}

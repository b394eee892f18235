/*
 * Checks the alert settings screen for batteries. With the battery list already loaded, the
 * low-battery alert's selection panel must list only the alert devices that are batteries. Saving
 * an alert for the first battery must then post it to the server for that battery. The test moves
 * through the screen in the order a user would: pick the low alert, choose a battery, turn the
 * switch on and set the alert.
 */
package com.jallalin.gps.bms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BmsAlertSettingsActivity;
import com.jallalin.gps.bms.activities.BmsMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import app.core.TrackerState;

/**
 * The tall screen gives the selection list room to lay out its rows, so findViewByPosition can
 * return the first one.
 */
@Config(qualifiers = "w1080dp-h1920dp")
public class BmsAlertSettingsTest extends AppTest {
    @Test
    public void onlyBatteriesAreListedAndTheirAlertIsSaved() throws Exception {
        TrackerState.reset();
        signIn("asha@menon.example", "fleet123");
        // Two of the batteries are alert devices, beside the customer's vehicles.
        server.list("alert_devices").put(new JSONObject("{customer: 1, assetId: 301, name: 'EV Pack 1', supportedFunctions: 0}"))
                .put(new JSONObject("{customer: 1, assetId: 302, name: 'EV Pack 2', supportedFunctions: 0}"));
        // The main BMS screen is opened and its list waited for before the settings screen, so the
        // batteries are already loaded when the settings screen reads them.
        BmsMainActivity main = Robolectric.buildActivity(BmsMainActivity.class).setup().get();
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.battery_list)).getAdapter() != null);

        BmsAlertSettingsActivity settings = Robolectric.buildActivity(BmsAlertSettingsActivity.class).setup().get();
        // The BMS section becomes visible asynchronously, so the test waits for it before clicking
        // inside it.
        waitFor(() -> settings.findViewById(R.id.alert_bms_section).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.low_bms).performClick();
        settle();
        RecyclerView batteries = settings.findViewById(R.id.selection_panel).findViewById(R.id.list);
        // Two rows: the two battery alert devices added above, and none of the customer's
        // vehicles.
        assertEquals(2, batteries.getAdapter().getItemCount());
        assertEquals("EV Pack 1", ((TextView) batteries.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.date_item_text)).getText().toString());

        tapItem(batteries, 0);
        settings.findViewById(R.id.delete).performClick();
        settle();
        ((SwitchCompat) settings.findViewById(R.id.on_off)).setChecked(true);
        settings.findViewById(R.id.set_alert).performClick();
        sendAlerts(settings);

        JSONArray alerts = server.list("alerts");
        // The newest alert is the last entry, the one this save appended.
        JSONObject saved = alerts.getJSONObject(alerts.length() - 1);
        assertEquals(4294967296L, saved.getLong("alertType"));
        // 301 is the asset of the first row, the one that was tapped.
        assertEquals(301, saved.getInt("asset"));
        assertEquals(1, saved.getInt("deliveryMethod"));
    }
}

/*
 * Checks the settings screens. It covers the settings menu and which entries each role sees, the
 * home dashboard switches and refresh interval, notification options and the tone picker below API
 * 26, general settings stored on the server, the auto-delay minimum, and the session cookie of the
 * device page. Screens that only need the current user get the username from the JallalinGPS
 * preferences, while screens that talk to the server need a real sign-in. Per-user values are read
 * back from the preferences file named after the username, and TrackerState is reset before each
 * test so no shared config leaks between tests.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.ManageDevicesActivity;
import com.jallalin.gps.gps.activities.GeneralSettingsActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;
import com.jallalin.gps.gps.activities.HomeDashSettingsActivity;
import com.jallalin.gps.gps.activities.NotificationsSettingsActivity;
import com.jallalin.gps.gps.activities.ProfileActivity;
import com.jallalin.gps.gps.activities.RolesActivity;
import com.jallalin.gps.gps.activities.UsersActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.core.TrackerState;

public class SettingsTest extends AppTest {
    @Before
    public void freshState() {
        TrackerState.reset();
    }

    /**
     * Per-user settings live in a preferences file named after the username.
     */
    private SharedPreferences userPrefs(String username) {
        return app.getSharedPreferences(username, Context.MODE_PRIVATE);
    }

    /** Types into the text dialog that is showing and presses OK. */
    private static void answer(int fieldId, String text) {
        // The latest dialog is the one just opened by the preceding click, so this must run right
        // after that click.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(fieldId)).setText(text);
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private View settingsMenu(String username, String password) throws Exception {
        signIn(username, password);
        GpsMainActivity main = Robolectric.buildActivity(GpsMainActivity.class).setup().get();
        choose(main, R.id.navSettings);
        // Returns the settings fragment's view. Its context is the GpsMainActivity that hosts it.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    @Test
    public void settingsMenuOpensEachScreenAndHidesUnflaggedOnes() throws Exception {
        View menu = settingsMenu("asha@menon.example", "fleet123");
        // One ShadowActivity records every start, and getNextStartedActivity takes them in order,
        // one per click.
        ShadowActivity main = Shadows.shadowOf((Activity) menu.getContext());
        // items and screens are parallel arrays: entry i must open screens[i].
        int[] items = {R.id.home_dash_item, R.id.notification_item, R.id.profile_item, R.id.general_settings_item,
                R.id.users_item, R.id.roles_item, R.id.device_item};
        Class<?>[] screens = {HomeDashSettingsActivity.class, NotificationsSettingsActivity.class, ProfileActivity.class,
                GeneralSettingsActivity.class, UsersActivity.class, RolesActivity.class, ManageDevicesActivity.class};
        for (int i = 0; i < items.length; i++) {
            // isShown requires the view and all its parents to be visible, so a hidden section
            // fails too.
            assertTrue(menu.findViewById(items[i]).isShown());
            menu.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), main.getNextStartedActivity().getComponent().getClassName());
        }

        // The viewer role has none of the users, roles and devices flags.
        menu = settingsMenu("ravi@solo.example", "solo1234");
        for (int id : new int[] {R.id.users_item, R.id.roles_item, R.id.device_item}) {
            assertFalse(menu.findViewById(id).isShown());
        }
        assertTrue(menu.findViewById(R.id.general_settings_item).isShown());
    }

    @Test
    public void homeDashboardSettingsAreStored() throws Exception {
        // Only the current username is stored, with no sign-in, which these local settings need.
        app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putString("username", "ravi@solo.example").commit();
        HomeDashSettingsActivity dash = Robolectric.buildActivity(HomeDashSettingsActivity.class).setup().get();
        String[] keys = {"dash_at_start", "auto_refresh", "show_address", "dash_dis_chart", "dash_wh_chart", "dash_alerts_chart"};
        int[] switches = {R.id.switch_DashAtStart, R.id.switch_AutoLocUpgrade, R.id.switch_LocationTag, R.id.switch_DisChart,
                R.id.switch_WhChart, R.id.switch_AlertChart};
        for (int i = 0; i < keys.length; i++) {
            CompoundButton toggle = dash.findViewById(switches[i]);
            toggle.performClick();
            // Each click flips the switch, and the stored value must equal the new state. The
            // default passed is the opposite state, so a missing key fails the check.
            assertEquals(toggle.isChecked(), userPrefs("ravi@solo.example").getBoolean(keys[i], !toggle.isChecked()));
        }

        // Auto refresh is now off: the interval can't be edited until it is on again.
        dash.findViewById(R.id.block_AutoLocUpdate).performClick();
        // No dialog may be showing. A null latest dialog counts as none.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Turns auto refresh back on, so the interval row opens its dialog again.
        dash.findViewById(R.id.switch_AutoLocUpgrade).performClick();
        dash.findViewById(R.id.block_AutoLocUpdate).performClick();
        answer(R.id.et_txt, "3");
        // An entry of 3 is stored as 10000 ms, so entries below that are raised. An entry of 25 is
        // stored as 25 × 1000 = 25000 ms.
        assertEquals(10000L, userPrefs("ravi@solo.example").getLong("auto_refresh_interval", 0));
        dash.findViewById(R.id.block_AutoLocUpdate).performClick();
        answer(R.id.et_txt, "25");
        assertEquals(25000L, userPrefs("ravi@solo.example").getLong("auto_refresh_interval", 0));
        assertEquals("25 seconds", ((TextView) dash.findViewById(R.id.lbl_autoLocUpdateValue)).getText().toString());

        dash.findViewById(R.id.block_WhChartSource).performClick();
        ListView sources = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 2 is stored as 3, so the stored source is not the raw list position.
        Shadows.shadowOf(sources).performItemClick(2);
        assertEquals(3, userPrefs("ravi@solo.example").getInt("dash_wh_source", 0));
    }

    @Test
    public void notificationSettingsAndTonePicker() throws Exception {
        app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putString("username", "ravi@solo.example").commit();
        // A fixed ANDROID_ID lets the device-id label be compared with a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        int sdk = Build.VERSION.SDK_INT;
        // Builds the activity as on API 25. finally puts the real level back even if the build
        // throws, so later tests do not run under the wrong level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        NotificationsSettingsActivity settings;
        try {
            settings = Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("a1b2c3d4e5f60718", ((TextView) settings.findViewById(R.id.lbl_deviceId)).getText().toString());
        settings.findViewById(R.id.switchNotorEmergencyAlert).performClick();
        // The default true makes a missing key fail, so only a stored false passes.
        assertFalse(userPrefs("ravi@solo.example").getBoolean("notify_emr_alert", true));

        settings.findViewById(R.id.trAlertConditionNormal).performClick();
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 2 is stored as 2 and labelled with its text.
        Shadows.shadowOf(choices).performItemClick(2);
        assertEquals(2, userPrefs("ravi@solo.example").getInt("normal_alert_popup", 0));
        assertEquals("Only when screen OFF", ((TextView) settings.findViewById(R.id.lblAlertPopupNormal)).getText().toString());

        // Below API 26 the tone is picked in the app, through contract.StartActivityForResult.
        settings.findViewById(R.id.trAlertEmergency).performClick();
        // The picker launch is recorded rather than shown, and its intent is used to send the
        // result back.
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/42");
        Shadows.shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked URI is stored in its string form.
        assertEquals(tone.toString(), userPrefs("ravi@solo.example").getString("emr_alert_tone", null));
    }

    @Test
    public void generalSettingsLoadAndSaveThroughTheServer() throws Exception {
        signIn("asha@menon.example", "fleet123");
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // The progress dialog covers the screen until the settings are loaded.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        CompoundButton poi = general.findViewById(R.id.poiSwitch);
        // The POI switch starts off, as loaded from the server.
        assertFalse(poi.isChecked());
        poi.performClick();
        general.findViewById(R.id.autoDelayTime).performClick();
        // An entry of 3 shows as "3 Minutes" and is kept in milliseconds as 3 × 60000 = 180000.
        answer(R.id.etAutoDelay, "3");
        assertEquals("3 Minutes", ((TextView) general.findViewById(R.id.autoDelayMinutes)).getText().toString());
        general.findViewById(R.id.fabSave).performClick();
        // Save sends the settings to the server, so the test polls until the customer record holds
        // a settings object.
        waitFor(() -> server.find("customers", "id", 1).optJSONObject("settings") != null);
        assertTrue(server.find("customers", "id", 1).getJSONObject("settings").getJSONObject("poi").getBoolean("enabled"));
        assertEquals(180000L, userPrefs("asha@menon.example").getLong("parking_auto_time", 0));

        GeneralSettingsActivity again = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // A fresh screen reloads from the server, and the switch comes back on once the load ends.
        waitFor(() -> ((CompoundButton) again.findViewById(R.id.poiSwitch)).isChecked());
        assertEquals("3 Minutes", ((TextView) again.findViewById(R.id.autoDelayMinutes)).getText().toString());
    }

    @Test
    public void aSwitchTurnedWhenTheSettingsDidNotLoadIsKept() throws Exception {
        signIn("asha@menon.example", "fleet123");
        // Without a server session, loading the settings fails.
        server.sessions.clear();
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        CompoundButton poi = general.findViewById(R.id.poiSwitch);
        poi.performClick();
        // A switch the user turns after the failed load stays as set.
        assertTrue(poi.isChecked());
    }

    @Test
    public void autoDelayKeepsItsOneMinuteMinimum() throws Exception {
        signIn("ravi@solo.example", "solo1234");
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // Without the POI and grouping flags their rows are hidden.
        assertEquals(View.GONE, general.findViewById(R.id.poiText).getVisibility());
        assertEquals(View.GONE, general.findViewById(R.id.groupingText).getVisibility());
        // Both a zero and an empty entry fall back to the one-minute minimum, shown in the
        // singular.
        for (String input : new String[] {"0", ""}) {
            general.findViewById(R.id.autoDelayTime).performClick();
            answer(R.id.etAutoDelay, input);
            assertEquals("1 Minute", ((TextView) general.findViewById(R.id.autoDelayMinutes)).getText().toString());
        }
    }

    @Test
    public void manageDevicesPageCarriesTheSession() throws Exception {
        signIn("asha@menon.example", "fleet123");
        ManageDevicesActivity devices = Robolectric.buildActivity(ManageDevicesActivity.class).setup().get();
        WebView page = devices.findViewById(R.id.webView);
        assertEquals("https://tracking.example/manage-user-devices/android/", Shadows.shadowOf(page).getLastLoadedUrl());
        String session = app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("sessionid_value", null);
        // The session id stored at sign-in must be set as the sessionid cookie for the page's
        // host.
        assertTrue(CookieManager.getInstance().getCookie("https://tracking.example").contains("sessionid=" + session));
    }
}

/*
 * Tests the start screen's routing. It shows the terms first, then requests permissions, then
 * checks the network and the session. The session check sends the user to login, to the module
 * chooser or straight to a module. The selected_module preference picks the module, and a stored
 * choice the customer doesn't have is dropped. prefs opens the preferences file the app writes,
 * and startAgreed runs the start screen with the terms already accepted.
 */
package com.jallalin.gps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BmsMainActivity;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.common.activities.MainActivity;
import com.jallalin.gps.common.activities.StartActivity;
import com.jallalin.gps.dauth.activities.DAuthMainActivity;
import com.jallalin.gps.dbms.activities.DbmsMainActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.core.TrackerState;

public class StartTest extends AppTest {
    private SharedPreferences prefs() {
        return app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartShowsTermsAndAgreeingRestartsPastThem() throws Exception {
        StartActivity terms = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(terms.findViewById(R.id.terms_text));
        terms.findViewById(R.id.actionOk).performClick();
        // Agreeing is saved before the screen restarts itself.
        assertTrue(prefs().getBoolean("terms_agreed", false));

        StartActivity start = next(terms, StartActivity.class);
        String[] asked = Shadows.shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A zero-filled array answers every permission as PERMISSION_GRANTED, whose value is 0.
        start.onRequestPermissionsResult(999, asked, new int[asked.length]);
        // With no saved session, the start screen goes to login.
        next(start, LoginActivity.class);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("alert.normal"));
        // The channels exist once start has run, and the emergency one may bypass Do Not Disturb.
        assertTrue(notifications.getNotificationChannel("alert.emergency").canBypassDnd());
    }

    @Test
    public void deniedPermissionsShowADialogThatCloses() throws Exception {
        prefs().edit().putBoolean("terms_agreed", true).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The permission request comes after the terms check, so the test waits for it before
        // answering.
        waitFor(() -> Shadows.shadowOf(start).getLastRequestedPermission() != null);
        start.onRequestPermissionsResult(999, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Confirming the dialog closes the start screen.
        clickDialogButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());
    }

    @Test
    public void savedSessionRoutesBySelectedModule() throws Exception {
        signIn("asha@menon.example", "fleet123");
        int[] modules = {0, 6, 8, 9, 5};
        // modules[i] must open screens[i], so the two arrays are kept in the same order.
        Class<?>[] screens = {GpsMainActivity.class, BmsMainActivity.class, DbmsMainActivity.class,
                DAuthMainActivity.class, MainActivity.class};
        for (int i = 0; i < modules.length; i++) {
            prefs().edit().putInt("selected_module", modules[i]).commit();
            // The last screen's loads end before the state they fill is reset.
            waitFor(AppTest::backgroundIdle);
            // Idling the main looper lets the callbacks of the background loads run before the
            // reset below.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            TrackerState.reset();
            next(startAgreed(), screens[i].asSubclass(android.app.Activity.class));
        }
        // Module 5 isn't the customer's: the stored choice is dropped.
        assertFalse(prefs().contains("selected_module"));
        assertTrue(TrackerState.getInstance().hasFlag(183));
    }

    @Test
    public void customerWithoutModulesOpensGpsAndSessionSurvivesRestart() throws Exception {
        signIn("ravi@solo.example", "solo1234");
        // Code 8 is stored to check that a customer without modules has it dropped.
        prefs().edit().putInt("selected_module", 8).commit();
        // A new process: the live cookies are gone and the saved ones are restored.
        java.net.CookieHandler.setDefault(new java.net.CookieManager());
        next(startAgreed(), GpsMainActivity.class);
        assertFalse(prefs().contains("selected_module"));
        // The flags come from this customer's restored session, so they differ from the other
        // account's.
        assertTrue(TrackerState.getInstance().hasFlag(38));
        assertFalse(TrackerState.getInstance().hasFlag(183));
    }

    @Test
    public void noNetworkShowsDialogInsteadOfRouting() throws Exception {
        // With no active network, the start screen must stop at the dialog.
        Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartActivity start = startAgreed();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet!", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // No screen was started.
        assertEquals(null, Shadows.shadowOf(start).getNextStartedActivity());
    }
}

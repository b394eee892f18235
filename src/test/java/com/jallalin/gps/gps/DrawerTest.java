/*
 * Drives the GPS main screen's navigation drawer for several signed-in accounts and checks what it
 * shows and where each entry leads. It covers the badges and header, the log-files and
 * module-switch entries, the payment banner, the billing-only drawer of a restricted account,
 * push-token registration and sign-out. Each test signs in through the inherited helpers, builds
 * GpsMainActivity with Robolectric, and reads the drawer menu and the fragment container through
 * the small lookups below. The shared TrackerState is reset before every test, so a config left by
 * one test never shapes what the next one sees.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.FilesExplorerActivity;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.common.activities.MainActivity;
import com.jallalin.gps.common.services.FCMRegistrationService;
import com.jallalin.gps.gps.activities.GpsMainActivity;
import com.jallalin.gps.gps.activities.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingTabsFragment;
import app.core.LogFiles;
import app.core.TrackerState;

public class DrawerTest extends AppTest {
    /**
     * The activity under test. open assigns it, and drawer and shownFragment read from it, so
     * those two may only be called after open or after a test builds the activity itself.
     */
    private GpsMainActivity main;

    @Before
    public void freshState() {
        // TrackerState is shared static state. Resetting it makes each test start as if the app
        // had just launched, which recreatedWithoutConfigOpensWithoutModuleSwitch depends on.
        TrackerState.reset();
    }

    /**
     * Signs in first, so a session exists when setup runs the activity's create, start and resume.
     * The built activity is kept in main and also returned.
     */
    private GpsMainActivity open(String username, String password) throws Exception {
        signIn(username, password);
        return main = Robolectric.buildActivity(GpsMainActivity.class).setup().get();
    }

    private Menu drawer() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Returns whatever the fragment container hosts right now, or null when nothing has been
     * added. Tests only check its type.
     */
    private Object shownFragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void headerHelpFilesAndModuleSwitch() throws Exception {
        open("asha@menon.example", "fleet123");
        // Badges: two unread messages, two alerts in the last day.
        assertEquals("2", ((TextView) drawer().findItem(R.id.navNotifications).getActionView()).getText().toString());
        assertEquals("2", ((TextView) drawer().findItem(R.id.navAlertReports).getActionView()).getText().toString());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header alias is the two initials of the signed-in user's name.
        assertEquals("AM", ((TextView) header.findViewById(R.id.app_drawer_picture_alias)).getText().toString());
        assertEquals("asha@menon.example", ((TextView) header.findViewById(R.id.app_drawer_email_address)).getText().toString());
        // The payment banner stays hidden for a customer in good standing, unlike in
        // overdueCustomerIsAskedToPay.
        assertEquals(View.GONE, main.findViewById(R.id.message).getVisibility());
        header.findViewById(R.id.app_drawer_profile_container).performClick();
        // getNextStartedActivity consumes the queued intent, so the files check below sees only
        // the intent started by its own menu choice.
        assertEquals(ProfileActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        choose(main, R.id.nav_files);
        Intent files = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FilesExplorerActivity.class.getName(), files.getComponent().getClassName());
        // The explorer is pointed at the app's log directory through the dir_path extra.
        assertEquals(LogFiles.instance.getLogDirectory(app), files.getStringExtra("dir_path"));

        assertTrue(drawer().findItem(R.id.nav_swmodule).isVisible());
        choose(main, R.id.nav_swmodule);
        next(main, MainActivity.class);
        // Switching module starts MainActivity and also finishes this screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedWithoutConfigOpensWithoutModuleSwitch() throws Exception {
        // Signs in without open, so the reset below can fall between sign-in and the activity
        // build.
        signIn("asha@menon.example", "fleet123");
        // As after the process was killed: the session stays, the shared state is empty.
        TrackerState.reset();
        main = Robolectric.buildActivity(GpsMainActivity.class).setup().get();
        // With no config in the shared state, the module-switch entry is hidden even though the
        // session exists.
        assertFalse(drawer().findItem(R.id.nav_swmodule).isVisible());
    }

    @Test
    public void overdueCustomerIsAskedToPay() throws Exception {
        open("lata@late.example", "late1234");
        TextView banner = main.findViewById(R.id.message);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner ends with the number of days left before suspension, which is 3 for this
        // account.
        assertTrue(banner.getText().toString().endsWith("suspended within 3 days"));
        assertFalse(drawer().findItem(R.id.nav_swmodule).isVisible());
        // A pay-now dialog is shown at start, and its positive button replaces the content with
        // the billing tabs.
        Dialog payNow = ShadowDialog.getLatestDialog();
        clickDialogButton(payNow, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shownFragment() instanceof BillingTabsFragment);
    }

    @Test
    public void restrictedCustomerSeesOnlyBillingAndSignOut() throws Exception {
        open("hari@held.example", "held1234");
        // A restricted account lands straight on billing, without choosing it from the drawer.
        assertTrue(shownFragment() instanceof BillingTabsFragment);
        for (int i = 0; i < drawer().size(); i++) {
            int id = drawer().getItem(i).getItemId();
            // Compares membership in the allowed pair with isVisible. The test fails on a hidden
            // billing or sign-out item as well as on any other item left visible.
            assertEquals(id == R.id.nav_billing || id == R.id.nav_signout, drawer().getItem(i).isVisible());
        }
        // No push token for a restricted account.
        assertNull(Shadows.shadowOf(main).getNextStartedService());
    }

    @Test
    public void pushTokenIsRegisteredOnce() throws Exception {
        // Granted before the activity is built, so the permission is already in place during
        // setup.
        Shadows.shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        open("asha@menon.example", "fleet123");
        Intent service = Shadows.shadowOf(main).getNextStartedService();
        assertEquals(FCMRegistrationService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the registration service is run by hand
        // from the captured intent.
        Robolectric.buildIntentService(FCMRegistrationService.class, service).create().handleIntent();
        Context user = app;
        // The flag in the per-user preferences file, named after the username, is set
        // asynchronously, so the test polls until it turns true.
        waitFor(() -> user.getSharedPreferences("asha@menon.example", Context.MODE_PRIVATE).getBoolean("fcm_token_registered", false));
        String token = app.getSharedPreferences("asha@menon.example", Context.MODE_PRIVATE).getString("fcm_token", null);
        // The token kept locally must be stored on the fake server against this user.
        assertEquals("asha@menon.example", server.find("fcm_tokens", "token", token).getString("username"));

        main = Robolectric.buildActivity(GpsMainActivity.class).setup().get();
        // A second build after registration starts no service, which shows the token is registered
        // only once.
        assertNull(Shadows.shadowOf(main).getNextStartedService());
    }

    @Test
    public void signOutUnregistersLogsOutAndOpensLogin() throws Exception {
        open("asha@menon.example", "fleet123");
        // Seeds a known token both locally and on the server, so sign-out has something to delete
        // and the deletion can be checked by value.
        app.getSharedPreferences("asha@menon.example", Context.MODE_PRIVATE).edit().putString("fcm_token", "tok-1").commit();
        server.list("fcm_tokens").put(new org.json.JSONObject().put("token", "tok-1").put("username", "asha@menon.example"));
        // A stored module choice that sign-out is expected to clear.
        app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putInt("selected_module", 0).commit();

        choose(main, R.id.nav_signout);
        // Sign-out asks for confirmation first, and the positive button goes ahead.
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        next(main, LoginActivity.class);
        assertNull(server.find("fcm_tokens", "token", "tok-1"));
        // After sign-out, the token row is gone, no server session of the user remains, the module
        // choice is removed and the shared config is null.
        assertTrue(server.sessionsOf("asha@menon.example").isEmpty());
        assertFalse(app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).contains("selected_module"));
        assertNull(TrackerState.getInstance().getConfig());
    }

    @Test
    public void failingUnregisterKeepsTheUserSignedIn() throws Exception {
        open("asha@menon.example", "fleet123");
        // With every server session removed, the token-deletion request cannot succeed.
        server.sessions.clear();
        choose(main, R.id.nav_signout);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The failure shows up later than the click, so the test polls until an AppCompat alert is
        // showing with the failure text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Failed to delete token"));
        assertFalse(main.isFinishing());
        // On failure, the screen does not finish and the shared config stays set, so the user
        // remains signed in.
        assertTrue(TrackerState.getInstance().getConfig() != null);
    }
}

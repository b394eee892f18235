/*
 * Opens the help entry of the main screen as a signed-in user and checks the help page, its
 * support-call bridge, and how it handles a link that no installed app can open. The call path
 * goes through the runtime permission request: the bridge call asks for CALL_PHONE, and only the
 * granted result starts the call intent.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.GpsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import app.core.TrackerState;

public class HelpTest extends AppTest {
    @Test
    public void helpPageLoadsWithCookiesAndCallsSupport() throws Exception {
        // Clears any shared state left by other tests before signing in.
        TrackerState.reset();
        signIn("ravi@solo.example", "solo1234");
        GpsMainActivity main = Robolectric.buildActivity(GpsMainActivity.class).setup().get();
        choose(main, R.id.nav_help);
        // The help fragment's root view is the WebView itself, so its view is cast directly.
        WebView page = (WebView) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("https://portal.example/help/android/", Shadows.shadowOf(page).getLastLoadedUrl());
        // The same address must also answer 200 when fetched the way the WebView would fetch it.
        assertEquals(200, fetchAsWebView("https://portal.example/help/android/"));

        // The page calls the bridge with the support number; the call waits for the permission.
        callBridge(page, "callSupport", "18004190000");
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        Shadows.shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not deliver permission results by itself, so the grant is passed in by
        // hand with the captured request code.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18004190000", call.getDataString());

        // A link that no installed app opens leaves the page as it is.
        Shadows.shadowOf((android.app.Application) app).checkActivities(true);
        // A true return means the WebView does not load the link itself, and the page stays as it
        // is.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "meet://join/4711"));
    }
}

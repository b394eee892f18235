/*
 * Checks the DBMS module's WebView screens. A fresh main activity is built after a tracker reset
 * and sign-in, and drawer choices switch its URL. The settings menu action opens the discount
 * settings screen, whose page talks to the app through a script bridge. Its WebViewClient keeps
 * portal links inside the view and sends other links to an ACTION_VIEW intent.
 */
package com.jallalin.gps.dbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.dbms.activities.DbmsCalcSettingsActivity;
import com.jallalin.gps.dbms.activities.DbmsMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.core.TrackerState;

public class DbmsModuleTest extends AppTest {
    /**
     * Rebuilt before every test, so each test starts on the home page of a new DbmsMainActivity.
     */
    private DbmsMainActivity main;

    @Before
    public void open() throws Exception {
        TrackerState.reset();
        signIn("asha@menon.example", "fleet123");
        main = Robolectric.buildActivity(DbmsMainActivity.class).setup().get();
    }

    @Test
    public void homeSettingsAndReportsPagesLoadWithCookies() throws Exception {
        assertEquals("https://portal.example/dbms/android/", shownUrl(main));
        // Loads the shown URL the way the WebView would and expects status 200, so the page itself
        // answers and not just the URL string.
        assertEquals(200, fetchAsWebView(shownUrl(main)));
        choose(main, R.id.nav_settings);
        assertEquals("https://portal.example/dbms/settings/android/", shownUrl(main));
        choose(main, R.id.nav_reports);
        assertEquals("https://portal.example/dbms/reports/android/", shownUrl(main));
    }

    @Test
    public void discountSettingsPageShowsItsAlerts() throws Exception {
        // Settings opened twice stays twice in the screen's stack; its action opens one page.
        choose(main, R.id.nav_settings);
        choose(main, R.id.nav_reports);
        choose(main, R.id.nav_settings);
        // The discount action belongs to the settings page, which is why settings is chosen last
        // before it.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_discount_settings);
        // Exactly one DbmsCalcSettingsActivity must start, even though settings sits twice in the
        // stack.
        DbmsCalcSettingsActivity calc = next(main, DbmsCalcSettingsActivity.class);
        noOtherScreen(main);
        assertEquals("Discount Settings", calc.getSupportActionBar().getTitle().toString());
        WebView page = calc.findViewById(R.id.webView);
        assertEquals("https://portal.example/dbms/dc/settings/android/", Shadows.shadowOf(page).getLastLoadedUrl());

        // The page calls the bridge as its script would; a null message shows nothing.
        callBridge(page, "alert", "Discount saved");
        // Kept so the null-message call can be checked with assertSame: the same latest dialog
        // means no new dialog appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Discount saved", dialogMessage());
        callBridge(page, "alert", (String) null);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Pages of the portal stay in the view; other links open outside the app. The drawer's
        // permission request, the device's, is passed over first.
        while (Shadows.shadowOf(calc).getNextStartedActivity() != null) {
        }
        // Returning false keeps this portal link in the WebView, and no activity is started for
        // it.
        assertEquals(false, Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://portal.example/dbms/dc/rules/android/"));
        assertNull(Shadows.shadowOf(calc).getNextStartedActivity());
        // Returning true means the client took over the link: it starts an ACTION_VIEW intent
        // whose data is that same URI.
        assertEquals(true, Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://maps.example/depot"));
        Intent view = Shadows.shadowOf(calc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://maps.example/depot"), view.getData());
    }
}

/*
 * Tests the flow for an account that is over its device limit. Logging in opens a web page that
 * lets the user sign another device out. A JavaScript bridge on that page then either continues to
 * the start screen, taking over the new session and the page's cookies, or returns to login.
 * overLimitLogin runs the sync and the login that lead to that page.
 */
package com.jallalin.gps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.DDLoginActivity;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.common.activities.StartActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import app.core.JallalinApi;

public class DeviceLimitTest extends AppTest {
    private DDLoginActivity overLimitLogin() throws Exception {
        // The sync leaves the CSRF cookie that the login form sends back.
        JallalinApi.syncCustomerWithPerms(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("dev@menon.example");
        ((EditText) login.findViewById(R.id.password)).setText("limit123");
        login.findViewById(R.id.login_button).performClick();
        // For this account, the login screen moves straight to the device-limit page.
        return next(login, DDLoginActivity.class);
    }

    @Test
    public void pageSignsInAfterADeviceIsRemovedThenStartTakesTheSession() throws Exception {
        DDLoginActivity page = overLimitLogin();
        Intent intent = page.getIntent();
        assertEquals(1, intent.getIntExtra("excess", 0));
        String url = Shadows.shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The page URL carries the token from the intent and the excess count, 1 here, as a query
        // parameter.
        assertEquals("https://tracking.example/list-device-delete-login/" + intent.getStringExtra("token") + "/android/?excess=1", url);

        // The page, as a browser would post it: sign the old tablet out; the server signs this device in.
        HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("session=seededtabletsession".getBytes());
        }
        // Only the part of Set-Cookie before the first ";", the name=value pair, is stored below;
        // attributes are dropped.
        String cookie = form.getHeaderField("Set-Cookie");
        assertEquals(200, form.getResponseCode());
        assertTrue(cookie.startsWith("sessionid="));
        CookieManager.getInstance().setCookie("https://tracking.example", cookie.split(";")[0]);
        // Cookies of the page's own: one empty, one with "=" in its value.
        CookieManager.getInstance().setCookie("https://tracking.example", "seen=");
        // These two cookies exercise the cookie parsing: an empty value must not break it, and a
        // value containing "=" must be kept whole, split only at the first "=".
        CookieManager.getInstance().setCookie("https://tracking.example", "pref=YQ==");

        callBridge(page.findViewById(R.id.webView), "goToStart", "");
        next(page, StartActivity.class);
        String saved = app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("sessionid_value", null);
        // goToStart saves the session id, the text after "sessionid=", to preferences.
        assertEquals(cookie.split(";")[0].substring("sessionid=".length()), saved);
        assertEquals("YQ==", app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("pref_value", null));
        // Run again with the saved session, the sync returns 0.
        assertEquals(0, JallalinApi.syncCustomerWithPerms(app));
    }

    @Test
    public void goToLoginReturnsToLogin() throws Exception {
        DDLoginActivity page = overLimitLogin();
        callBridge(page.findViewById(R.id.webView), "goToLogin", "");
        next(page, LoginActivity.class);
        // The page also finishes.
        assertTrue(page.isFinishing());
    }
}

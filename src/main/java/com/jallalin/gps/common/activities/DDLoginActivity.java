/*
 * Opens a device-deletion login page in the base activity's WebView and gives that page a
 * JavaScript object named Android. The page uses that object to move on to the login or start
 * screen. Both callbacks finish this activity after starting the next one.
 */
package com.jallalin.gps.common.activities;

import app.alerts.DeviceManagementBaseActivity;
import app.core.CookiePersistence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

public class DDLoginActivity extends DeviceManagementBaseActivity {

    @Override
    protected String getPagePath() {
        Intent i = getIntent();
        String token = i.getStringExtra("token");
        // Without a token no route is built, and null goes back to the base activity.
        if (token == null) {
            return null;
        }

        // A missing excess extra counts as 1, so token abc with excess 3 gives
        // /list-device-delete-login/abc/android/?excess=3.
        int excess = i.getIntExtra("excess", 1);

        String urlRoute = "/list-device-delete-login/__tph__/android/?excess=__eph__";
        return urlRoute.replace("__tph__", token)
                       .replace("__eph__", String.valueOf(excess));
    }

    @Override
    protected void addJavascriptBridge() {
        // Page scripts reach these methods as Android.goToLogin(...) and Android.goToStart(...).
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void goToLogin(String params) {
                Intent nextIntent = new Intent(context, LoginActivity.class);
                startActivity(nextIntent);
                finish();
            }

            @JavascriptInterface
            public void goToStart(String params) {
                // sync cookies between the preferences and the cookie manager, then open StartActivity.
                SharedPreferences sharedPrefs =
                        context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);

                CookieManager cookieManager = CookieManager.getInstance();
                CookiePersistence.loadCookiesFromWebView(sharedPrefs, cookieManager);

                Intent nextIntent = new Intent(context, StartActivity.class);
                startActivity(nextIntent);
                finish();
            }
        }, "Android");
    }

}

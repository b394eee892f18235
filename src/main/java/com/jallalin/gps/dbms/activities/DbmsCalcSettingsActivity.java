/*
 * Loads the DBMS discount settings page in a WebView that starts with the app's saved cookies and
 * shows a progress dialog until a page finishes. Page scripts can reach a bridge named Android to
 * raise native dialogs. Navigation that stays on the portal host over https loads inside the
 * WebView; any other URL is handed to whichever activity handles ACTION_VIEW.
 */
package com.jallalin.gps.dbms.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.R;

import app.core.CookiePersistence;

/**
 * Shows the DBMS discount settings page in a WebView.
 */
public class DbmsCalcSettingsActivity extends AppCompatActivity {

    protected Context context;
    private WebView webView;
    private ProgressDialog progressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        ActionBar actionbar = this.getSupportActionBar();
        actionbar.setTitle("Discount Settings");

        context = this;
        // These preferences are passed to CookiePersistence below as the source of the cookies
        // synced into the WebView.
        final SharedPreferences prefs = this.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Processing");
        progressDialog.show();

        webView = findViewById(R.id.webView);
        CookieManager cookieManager = CookieManager.getInstance();
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Sync cookies from SharedPrefs to WebView
        CookiePersistence.syncCookiesToWebView(prefs, cookieManager);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Page scripts call Android.alert(text) to get a native AlertDialog, which only works
        // because JavaScript is enabled on the line above.
        webView.addJavascriptInterface(new WebAlertBridge(context), "Android");

        webView.setWebViewClient(new WebViewClient() {
            // Returns true when the URL has been sent out of the app and false to let the WebView
            // load it. Both shouldOverrideUrlLoading overloads route here, so newer and older API
            // levels behave the same.
            private boolean handleUrl(String url) {
                try {
                    Uri uri = Uri.parse(url);
                    // Only https on the portal host stays inside. For example, an http link to
                    // that same host is opened externally.
                    if ("https".equalsIgnoreCase(uri.getScheme())
                            && "portal.example".equalsIgnoreCase(uri.getHost())) {
                        // Allow this host to load in WebView
                        return false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // Reached if parsing fails or startActivity throws, for example when no app
                    // handles the URI. The method then falls through, and the WebView tries to
                    // load the URL itself.
                    if (!url.startsWith("data:application/pdf")) {
                        // Failures on PDF data: URLs are not logged.
                        Log.w("WebViewFragment", "Error loading " + url, e);
                    }
                }
                return false;  // Let the WebView load the URL
            }

            @Override
            @TargetApi(24)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
            @Override
            public void onPageFinished(WebView webView, final String url) {
                // Runs on every finished page, but the dialog is shown only once in onCreate, so
                // later navigations run without a progress indicator.
                DbmsCalcSettingsActivity.this.progressDialog.hide();
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setInitialScale(175);
        webView.loadUrl("https://portal.example/dbms/dc/settings/android/");
    }

    private class WebAlertBridge {
        Context context;
        public WebAlertBridge(Context context) {
            this.context = context;
        }

        private void showDialog(String message){
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
        @JavascriptInterface
        public void alert(String message) {
            if (message != null) {
                // Bridge calls arrive off the UI thread, so the dialog is built on the UI thread.
                // Null messages are ignored.
                runOnUiThread(() -> showDialog(message));
            }
        }
    }

}

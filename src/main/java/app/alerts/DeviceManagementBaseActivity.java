/*
 * Opens a server page inside the app. onCreate sets the layout, asks the subclass for the page
 * path, and copies the saved session cookies into the WebView's cookie store. It then turns on
 * JavaScript, lets the subclass attach its bridge, and only then loads the page, so the page's
 * scripts find the bridge from the first load.
 */
package app.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.core.CookiePersistence;

/**
 * Shows a device management page of the server in a WebView that carries the app's session.
 * Subclasses give the page's path and add the page's JavaScript bridge; without a path the
 * screen closes.
 */
public abstract class DeviceManagementBaseActivity extends AppCompatActivity {
    protected Context context;
    protected WebView webView;

    protected abstract String getPagePath();

    protected abstract void addJavascriptBridge();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        // context and webView are set before getPagePath and addJavascriptBridge run, so
        // subclasses can use both there.
        context = this;
        webView = findViewById(R.id.webView);

        String path = getPagePath();
        if (path == null) {
            finish();
            return;
        }

        // The cookies must be in the WebView's store before loadUrl, or the page opens without the
        // app's session.
        CookiePersistence.syncCookiesToWebView(getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE), CookieManager.getInstance());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        addJavascriptBridge();
        // The path is appended to the tracking host as given, so it has to begin with a slash.
        webView.loadUrl("https://tracking.example" + path);
    }
}

/*
 * Hosts an in-app help page in a WebView and lets that page ask the app to place a support call.
 * onCreateView prepares cookies and JavaScript, exposes SupportBridge to pages as "Android", loads
 * the help page from the portal host and registers a permission launcher. Links outside the portal
 * host leave the app, and the back button steps back through web history before leaving the
 * screen. A call request from page script sets phoneNumber; then, on the UI thread, the code
 * checks that the page is still on the portal, asks for CALL_PHONE if needed and places the call.
 */
package app.help;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.R;
import app.core.CookiePersistence;

public class HelpFragment extends Fragment {
    private WebView webView;
    private ProgressDialog progressDialog;
    private String phoneNumber;
    private ActivityResultLauncher permissionLauncher;

    private Context context;
    private OnBackPressedCallback backPressCallback;

    /**
     * True only for https on exactly the portal host, compared without case; a plain http address,
     * another host or a subdomain gives false, as does null.
     */
    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "portal.example".equalsIgnoreCase(uri.getHost());
    }

    private void placeCall() {
        // ACTION_CALL dials at once rather than opening the dialer, so it needs CALL_PHONE;
        // callers reach here only after that is granted or not needed.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When there is no page to go back to, the callback disables itself before
                // re-dispatching so the activity's own back handling runs instead of this callback
                // again.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        backPressCallback.remove();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        context = requireActivity();

        SharedPreferences prefs = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Processing");
        progressDialog.show();

        webView = (WebView) inflater.inflate(R.layout.fragment_help, container, false);

        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are allowed for this WebView, and CookiePersistence gets the app
        // preferences and the cookie manager before the first request, so whatever it sets goes
        // out with that request.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookiePersistence.syncCookiesToWebView(prefs, cookieManager);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);

        // JavaScript must be on for page script to reach this object; it is exposed on every page
        // the WebView loads, which is why the bridge checks the current URL before acting.
        webView.addJavascriptInterface(new SupportBridge(), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.hide();
            }

            // Keep pages under the portal URL inside the app; open anything else
            // (and all mailto: links) in the external app/browser.
            private boolean handleUrl(String url) {
                if (url.startsWith("mailto:") || !isPortalUrl(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens this link, so the page stays as it is.
                    }
                    return true;
                }
                return false;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView loading the link; false lets it load in place.
                // This overload serves API 24 and up, the string one below older releases.
                return handleUrl(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://portal.example/help/android/");
        // Added with each new view, since onDestroyView removes it.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);

        // Registered here because registerForActivityResult must run before the fragment is
        // started; the launcher is replaced each time a new view is made.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (result) {
                    placeCall();
                } else {
                    Snackbar.make(webView, "Permission is required to call", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        return webView;
    }

    private class SupportBridge {

        @JavascriptInterface
        public void callSupport(String number) {
            if (number != null) {
                // Stored before the URL check so placeCall, direct or after the permission result,
                // reads it; a rejected request still replaces it.
                phoneNumber = number;
                // JavaScript interface methods run on a WebView background thread, so the URL
                // check and permission request are posted to the UI thread, where the WebView may
                // be queried.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null || !isPortalUrl(webView.getUrl())) {
                            return;
                        }
                        // Below API 23 the permission is granted at install time, so the call goes
                        // straight out.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            permissionLauncher.launch(Manifest.permission.CALL_PHONE);
                        } else {
                            placeCall();
                        }
                    }
                });
            }
        }
    }
}

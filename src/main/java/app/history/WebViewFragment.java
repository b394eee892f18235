/*
 * Hosts a page from a fixed https site inside the fragment and lets that page call back into the
 * app through a JavaScript bridge named "Android". onCreateView builds the WebView, copies stored
 * cookies into it, loads the site root plus the subclass's getUrlPath(), and adds a back handler
 * that steps through WebView history first. The page can show native alerts, or pass a base64 data
 * URL to saveFile. That path shows the shared progress dialog, writes the decoded bytes into the
 * documents directory, then offers open, directory or share actions on the UI thread. Links to any
 * other scheme or host leave the app through an ACTION_VIEW intent.
 */
package app.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.core.AppUtils;
import app.core.CookiePersistence;
import app.core.StringPair;

import com.jallalin.gps.common.activities.FilesExplorerActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class WebViewFragment extends Fragment {
	/**
	 * Set to the hosting activity in onCreateView and used by the bridge, dialogs and file
	 * helpers, so it is null until the first view is created.
	 */
	protected Context context;
	private WebView webView;
	/**
	 * One dialog is shared: it is shown on view creation and before each save, and hidden when a
	 * page finishes loading or a save completes.
	 */
	private ProgressDialog progressDialog;
	private OnBackPressedCallback backPressedCallback;

	protected abstract String getUrlPath();

	/**
	 * Runs on the caller's thread, which is the bridge thread for saveFile, so only the dialog and
	 * snackbar work is posted to the UI thread; the url argument carries the base64 data URL, not
	 * a web address.
	 */
	private void saveReport(String fileName, String url) {
		final String mimeType = FilesExplorerActivity.getMimeType(fileName);
		final StringPair pathPair = writeBase64File(fileName, url, mimeType);
		requireActivity().runOnUiThread(() -> {
			progressDialog.hide();
			// A null pair means writeBase64File caught an error, so only a snackbar is shown.
			if (pathPair != null) {
				new AlertDialog.Builder(requireActivity())
						.setTitle("Report Saved")
						.setMessage("Report downloaded at " + pathPair.second)
						.setPositiveButton("Open file", (dialog, which) -> {
							AppUtils.openFile(context, pathPair.second, mimeType);
						})
						.setNegativeButton("Open directory", (dialog, which) -> {
							openFilesExplorer(pathPair.first);
						})
						.setNeutralButton("Share", (dialog, which) -> {
							AppUtils.shareFile(context, pathPair.second, mimeType);
						})
						.create()
						.show();
			} else {
				Snackbar.make(webView, "Failed to save file", Snackbar.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment, but added to the dispatcher for each new view and removed
		// again in onDestroyView.
		backPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					// Disable this callback and let the activity handle the event
					setEnabled(false);
					// Disabling first stops this callback from receiving the re-dispatched event
					// and looping back into itself.
					requireActivity().onBackPressed();
				}
			}
		};
	}

	/**
	 * Returns the directory path with a trailing separator and the full file path, or null on any
	 * exception; an existing file with the same name is overwritten.
	 */
	private StringPair writeBase64File(String filename, String base64Data, String mimeType) {
		try {
			File dir = AppUtils.getDocumentsDir(context);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new IOException("Could not get storage directory");
				}
			}

			String dirPath = dir.getPath() + File.separator;
			String path = dirPath + filename;
			String canonicalDir = dir.getCanonicalPath() + File.separator;
			// Comparing canonical paths keeps the target inside the documents directory: a name
			// such as "../x" resolves outside it and is rejected.
			if (!new File(path).getCanonicalPath().startsWith(canonicalDir)) {
				throw new IOException("Invalid file name: " + filename);
			}
			final String base64Prefix = "data:" + mimeType + ";base64,";
			// Strips the leading data-URL header, for example "data:application/pdf;base64," when
			// mimeType is application/pdf, so that only the payload is decoded.
			final byte[] data = Base64.decode(base64Data.replaceFirst(base64Prefix, ""), Base64.DEFAULT);
			final FileOutputStream stream = new FileOutputStream(path, false);
			stream.write(data);
			stream.flush();
			stream.close();
			return new StringPair(dirPath, path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		// Get activity context
		context = requireActivity();

		final SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(
				"JallalinGPS", Context.MODE_PRIVATE
		);

		// Create and show progress dialog
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Processing");
		progressDialog.show();


		// Load view from reports layout
		webView = (WebView) inflater.inflate(R.layout.fragment_reports_webview,
				container, false);

		// Allow third-party cookies in the WebView
		CookieManager cookieManager = CookieManager.getInstance();
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		// Load cookies
		CookiePersistence.syncCookiesToWebView(sharedPreferences, cookieManager);

		// Enable JavaScript for the WebView
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		// Bind JavaScript interface
		webView.addJavascriptInterface(new JavaScriptBridge(context), "Android");

		// Add a WebViewClient to handle page navigation within the app
		WebViewClient client = new WebViewClient() {
			// Returns true after starting an external activity, which tells the WebView not to
			// load the URL; false lets the WebView load it in place. For example, an https link on
			// the site host stays inside, while a mailto: link opens another app.
			private boolean handleUrl(String url) {
				try {
					// URLs outside the site (any other scheme or host) are opened in an external app
					Uri uri = Uri.parse(url);
					if (!"https".equalsIgnoreCase(uri.getScheme()) || !"portal.example".equalsIgnoreCase(uri.getHost())) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return true;
					}
				} catch (Exception e) {
					// If starting the activity fails, false is returned so the WebView tries the
					// URL itself; pdf data URLs are not logged.
					if (!url.startsWith("data:application/pdf")) {
						Log.w("WebViewFragment", "Error loading " + url, e);
					}
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.hide();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(request.getUrl().toString());
			}

			// Older WebView versions call this String overload, so both overloads share the same
			// handleUrl check.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}
		};
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());
		configureWebView(webView);
		// Load the page of this fragment
		final String url = "https://portal.example" + (getUrlPath());
		webView.loadUrl(url);
		// Added with each new view, since onDestroyView removes it
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);
		return webView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		backPressedCallback.remove();
	}

	protected void openFilesExplorer(String path) {
		FilesExplorerActivity.start(this.context, path);
	}

	/**
	 * Subclasses can override this; the default sets the initial scale to 175 percent.
	 */
	protected void configureWebView(WebView webView) {
		int zoom = 175;
		webView.setInitialScale(zoom);
	}

	private class JavaScriptBridge {
		Context context;

		public JavaScriptBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void alert(String message) {
			if (message != null) {
				// JavaScript interface methods are called off the UI thread, so the dialog is
				// built via runOnUiThread; null messages are ignored.
				WebViewFragment.this.requireActivity().runOnUiThread(() -> showAlertDialog(message));
			}
		}

		private void showAlertDialog(String message) {
			new AlertDialog.Builder(context).setMessage(message)
					.setPositiveButton("OK", null)
					.create()
					.show();
		}

		@JavascriptInterface
		public void saveFile(String filename, String url) {
			// Only the dialog is posted to the UI thread; decoding and writing continue on the
			// calling bridge thread.
			WebViewFragment.this.requireActivity().runOnUiThread(() -> showProgressDialog());
			WebViewFragment.this.saveReport(filename, url);
		}

		private void showProgressDialog() {
			progressDialog.show();
		}
	}

}

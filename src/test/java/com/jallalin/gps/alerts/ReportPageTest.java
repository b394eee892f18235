/*
 * Robolectric test of the report screen, which hosts a WebView on the portal's Android report
 * page. A single test runs in order against one fragment and activity: it checks the loaded
 * address and the handling of foreign links. It then drives the page's script bridge to save a
 * PDF, respond to the offer dialog and refuse an escaping file name. Last, it shows a bridge alert
 * and opens the documents folder from the menu. Later steps depend on the file and dialogs created
 * earlier, so the order of steps matters.
 */
package com.jallalin.gps.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.FilesExplorerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.assets.AndroidReportPath;
import app.core.JallalinApi;

public class ReportPageTest extends AlertsTest {
    @Test
    public void thePageLoadsWithTheSessionAndSavesTheReportItHands() throws Exception {
        // Signing in must come before hosting, because the loaded address is expected to carry the
        // session.
        signInWithAssets();
        AndroidReportPath fragment = new AndroidReportPath();
        AppCompatActivity activity = host(fragment);
        WebView page = (WebView) fragment.getView();
        assertEquals("https://portal.example/reports/android/", Shadows.shadowOf(page).getLastLoadedUrl());
        // A page elsewhere that names the portal in its query opens outside the app.
        String elsewhere = "https://maps.example/?back=https://portal.example/reports/";
        // The host is not the portal, so the client returns true even though the portal's address
        // appears in the query string. This means the check must look at the host, not at a text
        // prefix of the whole URL.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, elsewhere));
        // The overridden link is handed to another activity as its data URI, unchanged.
        assertEquals(elsewhere, Shadows.shadowOf(activity).getNextStartedActivity().getDataString());

        String pdf = "%PDF-1.4\n% Path report of KL-07 AB 1234\n%%EOF\n";
        // The bridge receives a base64 data URL; the decoded bytes must be written to the
        // documents folder under the given name.
        callBridge(page, "saveFile", "report-101.pdf", "data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf.getBytes()));
        File saved = new File(JallalinApi.getDocumentsDir(app), "report-101.pdf");
        // A byte-for-byte round trip: the text encoded above must come back unchanged from disk.
        assertEquals(pdf, new String(Files.readAllBytes(saved.toPath())));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report downloaded at " + saved.getPath(), dialogMessage());
        assertEquals("Open file", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Share", offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The negative button is the one that opens the folder, not a plain dismiss.
        clickDialogButton(offer, DialogInterface.BUTTON_NEGATIVE);
        Intent folder = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(FilesExplorerActivity.class.getName(), folder.getComponent().getClassName());
        // From the dialog, the folder path ends with a separator; the menu path at the end of the
        // test does not.
        assertEquals(saved.getParent() + File.separator, folder.getStringExtra("dir_path"));

        // A name that leads out of the documents folder is not written.
        long offers = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
        // The name "../report-102.pdf" would resolve into the parent of the documents folder, so
        // the bridge must reject it.
        callBridge(page, "saveFile", "../report-102.pdf", "data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf.getBytes()));
        // The test looks in the parent of the documents folder, which is where the escaping name
        // would have landed.
        assertFalse(new File(saved.getParentFile().getParentFile(), "report-102.pdf").exists());
        assertEquals(offers, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        // The offer dialog from the first save was closed by the button click, and nothing
        // replaced it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        callBridge(page, "alert", "No trips in this range");
        assertEquals("No trips in this range", dialogMessage());

        // The menu item opens the same documents folder, given without a trailing separator.
        Shadows.shadowOf(activity).clickMenuItem(R.id.open_explorer);
        assertEquals(saved.getParent(), Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("dir_path"));
    }
}
